/*
 * TipPackLoadThread2 posts this task first. It replaces the tip pack list contents with an
 * inflated waiting item, which TipPackListShowTask clears when cancelled businesses are found.
 */
package com.ixnovia;

import android.view.View;
import android.widget.LinearLayout;

/**
 * 加载推荐短信更新UI
 * @ClassName: TipPackWaitingTask 
 * @Description: 加载推荐短信更新UI
 */
class TipPackWaitingTask implements Runnable
{
	final TipPackLoadThread2 loadThread;
	TipPackWaitingTask(TipPackLoadThread2 arg0)
	{
		loadThread = arg0;
	}
	@Override
	public void run()
	{
		LinearLayout linearLayout = (LinearLayout) loadThread.tipPackFragment.rootView.findViewById(R.id.linearLayout_sms_tip_pack);
		linearLayout.removeAllViews();
		linearLayout.addView(View.inflate(loadThread.tipPackFragment.rootView.getContext(), R.layout.watting_item, null));		
	}
}
