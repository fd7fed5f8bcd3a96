/*
 * TipPackFetchThread posts this task right after its request returns. It empties the tip pack list
 * so the waiting item is gone before the results are shown.
 */
package com.ixnovia;

import android.widget.LinearLayout;

class TipPackFetchClearTask implements Runnable
{
	final TipPackFetchThread fetchThread;
	TipPackFetchClearTask(TipPackFetchThread arg0)
	{
		fetchThread = arg0;	
	}
	@Override
	public void run()
	{
		LinearLayout linearLayout = (LinearLayout) fetchThread.tipPackFragment.rootView.findViewById(R.id.linearLayout_sms_tip_pack);
		linearLayout.removeAllViews();			
	}
}
