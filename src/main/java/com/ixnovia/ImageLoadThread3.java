/*
 * On a worker thread, loads a bitmap from handler5's base URL joined with the fragment's email. It
 * then posts a SetImageBitmapRunnable so the image view is set on the handler's thread.
 */
package com.ixnovia;

import android.graphics.Bitmap;
import android.widget.ImageView;

class ImageLoadThread3 extends Thread
{
	final MobileOrderFragment fragment;
	final ImageView view;
	
	ImageLoadThread3(MobileOrderFragment fragment,ImageView view)
	{
		this.fragment=fragment;
		this.view=view;
	}
	
	@Override
	public void run()
	{
		Bitmap bitmap=fragment.apiClient.loadBitmap(fragment.handler5.getBaseUrl()+fragment.email);
		fragment.handler.post(new SetImageBitmapRunnable(this,bitmap));
	}
}
