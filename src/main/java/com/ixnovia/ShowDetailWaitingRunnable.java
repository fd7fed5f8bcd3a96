/*
 * Hides the record detail container and puts one freshly inflated waiting item into the waiting
 * layout while OrderDetailLoadThread queries. ShowOrderImageRunnable reverses both steps.
 */
package com.ixnovia;

import android.view.View;
import android.widget.LinearLayout;

class ShowDetailWaitingRunnable implements Runnable
{
	final OrderDetailLoadThread thread;
	
	ShowDetailWaitingRunnable(OrderDetailLoadThread thread)
	{
		this.thread=thread;
	}
	
	@Override
	public void run()
	{
		LinearLayout recordContainer=(LinearLayout)thread.fragment.rootView.findViewById(R.id.linearLayout_mobile_record);
		recordContainer.setVisibility(View.GONE);
		
		LinearLayout linearLayoutWaitting=(LinearLayout)thread.fragment.rootView.findViewById(R.id.linearLayout_waitting);
		// The layout is emptied first, so repeated runs never stack more than one waiting item.
		linearLayoutWaitting.removeAllViews();
		View waittingView=View.inflate(thread.fragment.rootView.getContext(), R.layout.watting_item,null);
		linearLayoutWaitting.addView(waittingView);
	}
}
