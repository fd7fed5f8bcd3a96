/*
 * Ends the order detail wait: it shows the record container, empties the waiting layout and sets
 * the loaded bitmap, undoing ShowDetailWaitingRunnable.
 */
package com.ixnovia;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.LinearLayout;

class ShowOrderImageRunnable implements Runnable
{
	final OrderImageLoadThread thread;
	final Bitmap bitmap;
	
	ShowOrderImageRunnable(OrderImageLoadThread thread,Bitmap bitmap)
	{
		this.thread=thread;
		this.bitmap=bitmap;
	}
	
	@Override
	public void run()
	{
		LinearLayout recordContainer=(LinearLayout)thread.thread.thread.fragment.rootView.findViewById(R.id.linearLayout_mobile_record);
		// The container is revealed only here, once the image load returns, so the already filled
		// text fields stay hidden until then.
		recordContainer.setVisibility(View.VISIBLE);
		
		LinearLayout linearLayoutWaitting=(LinearLayout)thread.thread.thread.fragment.rootView.findViewById(R.id.linearLayout_waitting);
		linearLayoutWaitting.removeAllViews();
		
		thread.imageView.setImageBitmap(bitmap);
		
	}
}
