package com.ixnovia;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.ixrara.util.BitmapCache;

/**
 * Loads one tag image off the UI thread and posts it to its ImageView; a null bitmap clears the
 * image.
 */
class ImageLoadTask extends Thread {
	final UserTagShowFragment fragment;
	final BitmapCache cache;
	final String url;
	final ImageView imageView;

	ImageLoadTask(UserTagShowFragment fragment, BitmapCache cache, String url, ImageView imageView) {
		this.fragment = fragment;
		this.cache = cache;
		this.url = url;
		this.imageView = imageView;
	}

	@Override
	public void run() {
		final Bitmap bitmap = cache.loadBitmap(url);
		fragment.handler.post(new Runnable() {
			@Override
			public void run() {
				imageView.setImageBitmap(bitmap);
			}
		});
	}
}
