/*
 * TipPackReloadThread posts this task first. It empties the tip pack list and shows an inflated
 * waiting item there until the list task or later loading replaces it.
 */
package com.ixnovia;

import android.view.View;
import android.widget.LinearLayout;

class TipPackReloadWaitingTask implements Runnable
{
	final TipPackReloadThread reloadThread;
	TipPackReloadWaitingTask(TipPackReloadThread arg0)
	{
		reloadThread = arg0;
	}
	@Override
	public void run()
	{
		LinearLayout linearLayout = (LinearLayout) reloadThread.clickListener.tipPackFragment.rootView.findViewById(R.id.linearLayout_sms_tip_pack);
		linearLayout.removeAllViews();
		linearLayout.addView(View.inflate(reloadThread.clickListener.tipPackFragment.rootView.getContext(), R.layout.watting_item, null));			
	}
}
