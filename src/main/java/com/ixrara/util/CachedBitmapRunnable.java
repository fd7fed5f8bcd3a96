/*
 * Sets a bitmap already found in the adapter's cache on an image view; a loader thread builds it
 * and runs it through the adapter's handler.
 */
package com.ixrara.util;

import android.graphics.Bitmap;
import android.widget.ImageView;

class CachedBitmapRunnable implements Runnable {
    final Bitmap bitmap;
    final ImageLoadThread loadThread;
    final ImageView imageView;

    CachedBitmapRunnable(ImageLoadThread paramImageLoadThread,
			ImageView paramImageView, Bitmap paramBitmap) {
    	 	this.loadThread = paramImageLoadThread;
		    this.imageView = paramImageView;
		    this.bitmap = paramBitmap;
	}

	public void run() {
		this.imageView.setImageBitmap(this.bitmap);
	}
}
