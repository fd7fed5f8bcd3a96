/*
 * Loads the order picture on a worker thread from handler7's base URL joined with the order's path
 * field. It then posts a ShowOrderImageRunnable to display the picture. A missing path gives an
 * empty string, so only the base URL is requested.
 */
package com.ixnovia;

import android.graphics.Bitmap;
import android.widget.ImageView;

class OrderImageLoadThread extends Thread
{
	final FillOrderDetailRunnable thread;
	final ImageView imageView;
	
	OrderImageLoadThread(FillOrderDetailRunnable thread,ImageView imageView)
	{
		this.thread=thread;
		this.imageView=imageView;
	}
	
	@Override
	public void run()
	{
		Bitmap bitmap=thread.thread.fragment.apiClient.loadBitmap(thread.thread.fragment.handler7.getBaseUrl()+thread.order.optString("path"));
		thread.thread.fragment.handler.post(new ShowOrderImageRunnable(this,bitmap));
	}
}
