/*
 * Loads up to two bitmaps through a BitmapCache on a worker thread. It posts each result to the
 * fragment's handler, where a separate setter runnable applies it.
 */
package com.ixnovia;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.ixrara.util.BitmapCache;

class AreaTrafficImageThread extends Thread
{
	final AreaTrafficFragment fragment;
	final String text1;
	final String text2;
	final BitmapCache loader;
	
	AreaTrafficImageThread(AreaTrafficFragment fragment,String text1,BitmapCache loader,String text2)
	{
		this.fragment=fragment;
		this.text1=text1;
		this.loader=loader;
		this.text2=text2;
	}
	
	@Override
	public void run()
	{
		// A null or empty key skips both the load and the post, so that tag's image is left
		// untouched.
		if(!TextUtils.isEmpty(text1))
		{
			Bitmap myBitmap=loader.loadBitmap(text1);
			fragment.handler.post(new AreaTagOneBitmapSetter(this,myBitmap));
		}
		
		if(!TextUtils.isEmpty(text2))
		{
			Bitmap myBitmap=loader.loadBitmap(text2);
			fragment.handler.post(new AreaTagTwoBitmapSetter(this,myBitmap));
		}
		
	}
}
