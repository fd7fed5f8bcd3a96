/*
 * TipPackFetchThread posts this task when the recommended package reply is missing, malformed or
 * cannot be parsed. It replaces the tip pack list with a single message item.
 */
package com.ixnovia;

import android.widget.LinearLayout;

class TipPackFailureTask implements Runnable
{
	final TipPackFetchThread fetchThread;
	TipPackFailureTask(TipPackFetchThread arg0)
	{
		fetchThread = arg0;
	}
	@Override
	public void run()
	{
		LinearLayout linearLayout = (LinearLayout) fetchThread.tipPackFragment.rootView.findViewById(R.id.linearLayout_sms_tip_pack);
		linearLayout.removeAllViews();
		linearLayout.addView(fetchThread.tipPackFragment.createTariffItemView("无法获取推荐短信"));			
	}
}
