/*
 * Applies the bitmap loaded by an ImageLoadThread3 to that thread's image view. The thread posts
 * this runnable to the fragment's handler.
 */
package com.ixnovia;

import android.graphics.Bitmap;

class SetImageBitmapRunnable implements Runnable
{
	final ImageLoadThread3 loader;
	final Bitmap bitmap;
	
	SetImageBitmapRunnable(ImageLoadThread3 loader,Bitmap bitmap)
	{
		this.loader=loader;
		this.bitmap=bitmap;
	}
	
	@Override
	public void run()
	{
		loader.view.setImageBitmap(bitmap);
	}
}
