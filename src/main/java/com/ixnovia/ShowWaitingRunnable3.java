/*
 * Clears the record list and shows one freshly inflated waiting item in its place.
 * RecordListLoadThread posts this before querying, and the populate or empty runnable later clears
 * it.
 */
package com.ixnovia;

import android.view.View;
import android.widget.LinearLayout;

class ShowWaitingRunnable3 implements Runnable
{
	final RecordListLoadThread thread;
	
	ShowWaitingRunnable3(RecordListLoadThread thread)
	{
		this.thread=thread;
	}

	@Override
	public void run()
	{
		LinearLayout container=(LinearLayout)thread.fragment.rootView.findViewById(R.id.linearLayout_mobile_record_list);
		container.removeAllViews();
		View waitingItem=View.inflate(thread.fragment.rootView.getContext(), R.layout.watting_item, null);
		container.addView(waitingItem);
	}
}
