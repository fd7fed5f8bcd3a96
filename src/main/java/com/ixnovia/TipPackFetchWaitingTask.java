/*
 * TipPackFetchThread posts this task before its request. It replaces the tip pack list contents
 * with an inflated waiting item, which TipPackFetchClearTask removes after the request.
 */
package com.ixnovia;

import android.view.View;
import android.widget.LinearLayout;

class TipPackFetchWaitingTask implements Runnable
{
	final TipPackFetchThread fetchThread;
	TipPackFetchWaitingTask(TipPackFetchThread arg0)
	{
		fetchThread = arg0;
	}
	@Override
	public void run()
	{
		LinearLayout linearLayout = (LinearLayout) fetchThread.tipPackFragment.rootView.findViewById(R.id.linearLayout_sms_tip_pack);
		linearLayout.removeAllViews();
		linearLayout.addView(View.inflate(fetchThread.tipPackFragment.rootView.getContext(), R.layout.watting_item, null));			
	}	
}
