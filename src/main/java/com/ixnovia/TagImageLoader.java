/*
 * Thread that loads the bitmap for one URL through the BitmapCache off the handler's thread. It
 * then posts a TagImageUpdater to the fragment's handler so the image view is set there.
 */
package com.ixnovia;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.ixrara.util.BitmapCache;

/**
 * 下载标签图片显示到指定位置
 * 
 */
class TagImageLoader extends Thread {
	final SelectUserTagFragment fragment;
	final BitmapCache imageCache;
	final String url;
	final ImageView imageView;

	TagImageLoader(SelectUserTagFragment fragment, BitmapCache imageCache,
			String url, ImageView imageView) {
		this.fragment = fragment;
		this.imageCache = imageCache;
		this.url = url;
		this.imageView = imageView;
	}

	@Override
	public void run() {
		Bitmap bitmap = imageCache.loadBitmap(url);
		fragment.handler.post(new TagImageUpdater(TagImageLoader.this, bitmap));
	}
}
