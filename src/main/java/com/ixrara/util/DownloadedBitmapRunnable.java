/*
 * Sets a freshly decoded bitmap on an image view. The loader thread posts it through the adapter's
 * handler, so the view is touched on that handler's thread.
 */
package com.ixrara.util;

import android.graphics.Bitmap;
import android.widget.ImageView;

class DownloadedBitmapRunnable implements Runnable {
    final Bitmap bitmap;
    final ImageLoadThread loadThread;
    final ImageView imageView;

    DownloadedBitmapRunnable(ImageLoadThread paramImageLoadThread,
			ImageView paramImageView, Bitmap paramBitmap) {
    	 	this.loadThread = paramImageLoadThread;
		    this.imageView = paramImageView;
		    this.bitmap = paramBitmap;
	}

	public void run() {
		this.imageView.setImageBitmap(this.bitmap);
	}
}
