/*
 * Posted by TagImageLoader; it sets the loaded bitmap on the loader's image view and passes a null
 * bitmap through unchanged.
 */
package com.ixnovia;

import android.graphics.Bitmap;

class TagImageUpdater implements Runnable {
	final TagImageLoader loader;
	final Bitmap bitmap;

	TagImageUpdater(TagImageLoader loader2, Bitmap bitmap) {
		this.loader = loader2;
		this.bitmap = bitmap;
	}

	@Override
	public void run() {
		loader.imageView.setImageBitmap(bitmap);
	}
}
