/*
 * On a worker thread, loads every record image listed in the fragment's imageUrls map, one at a
 * time. Each bitmap is posted together with its map entry for display, and afterwards the
 * fragment's loading flag is cleared.
 */
package com.ixnovia;

import android.graphics.Bitmap;
import android.widget.ImageView;

import java.util.Map;

class RecordImageLoadThread extends Thread
{
	final PopulateRecordListRunnable thread;
	
	RecordImageLoadThread(PopulateRecordListRunnable thread)
	{
		this.thread=thread;
	}
	
	@Override
	public void run()
	{
		for (Map.Entry<ImageView, String> entry : ((Map<ImageView, String>) thread.thread.fragment.imageUrls).entrySet())
		{
			Bitmap bitmap=thread.thread.fragment.apiClient.loadBitmap(entry.getValue());
			thread.thread.fragment.handler.post(new SetRecordImageRunnable(this,entry,bitmap));
		}
		
		// loading is cleared only after every load has been posted, so refresh clicks are ignored
		// until then.
		thread.thread.fragment.loading=false;
	}
}
