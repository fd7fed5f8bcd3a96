/*
 * Runnable that puts a bitmap handed over with an AreaTrafficImageThread into the area_tag_i1
 * image view of that thread's fragment. Like any view update, it must run on the UI thread.
 */
package com.ixnovia;

import android.graphics.Bitmap;
import android.widget.ImageView;

class AreaTagOneBitmapSetter implements Runnable {

	final AreaTrafficImageThread owner;

	final Bitmap bitmap;


	AreaTagOneBitmapSetter(AreaTrafficImageThread owner, Bitmap bitmap) {
		this.owner = owner;
		this.bitmap = bitmap;
	}


	@Override
	public void run() {
		ImageView imageTag = (ImageView) owner.fragment.rootView
				.findViewById(R.id.area_tag_i1);
		imageTag.setImageBitmap(bitmap);
	}
}
