/*
 * Shows one loaded record image by setting the bitmap on the entry's image view. If the fragment
 * maps that view to a frame in imageViews, it empties the frame and makes the image visible.
 */
package com.ixnovia;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.Map;

class SetRecordImageRunnable implements Runnable
{
	final RecordImageLoadThread thread;
	final Map.Entry<ImageView, String> entry;
	
	final Bitmap bitmap;
	
	SetRecordImageRunnable(RecordImageLoadThread thread,Map.Entry<ImageView, String> entry,Bitmap bitmap)
	{
		this.thread=thread;
		this.entry=entry;
		this.bitmap=bitmap;
	}
	
	@Override
	public void run()
	{
		entry.getKey().setImageBitmap(bitmap);
		
		LinearLayout imageFrame=(LinearLayout)thread.thread.thread.fragment.imageViews.get(entry.getKey());
		
		// An image view with no mapped frame still gets the bitmap but keeps its current
		// visibility.
		if(imageFrame!=null)
		{
			imageFrame.removeAllViews();
			
			entry.getKey().setVisibility(View.VISIBLE);
		}
		
	}
}
