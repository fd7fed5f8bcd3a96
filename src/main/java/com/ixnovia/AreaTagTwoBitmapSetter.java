/*
 * Runnable that puts a bitmap handed over with an AreaTrafficImageThread into the area_tag_i2
 * image view of that thread's fragment. Like any view update, it must run on the UI thread.
 */
package com.ixnovia;

import android.graphics.Bitmap;
import android.widget.ImageView;

class AreaTagTwoBitmapSetter implements Runnable {

	final AreaTrafficImageThread owner;

	final Bitmap bitmap;


	AreaTagTwoBitmapSetter(AreaTrafficImageThread owner, Bitmap bitmap) {
		this.owner = owner;
		this.bitmap = bitmap;
	}


	@Override
	public void run() {
		ImageView imageTag = (ImageView) owner.fragment.rootView
				.findViewById(R.id.area_tag_i2);
		imageTag.setImageBitmap(bitmap);
	}
}
