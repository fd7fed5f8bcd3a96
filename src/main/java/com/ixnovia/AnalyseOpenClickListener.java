/*
 * Opens the SMS analysis page on click, creating its fragment only on the first click.
 */
package com.ixnovia;

import android.view.View;

/**
 * 单击打开短信详细统计
 * @ClassName: AnalyseOpenClickListener 
 * @Description: 单击打开短信详细统计
 */
class AnalyseOpenClickListener implements View.OnClickListener
{
	final SmsFragment smsFragment;
	AnalyseOpenClickListener(SmsFragment f)
	{
		this.smsFragment = f;
	}
	@Override
	public void onClick(View v)
	{
		// The fragment is stored on the owning SmsFragment, so later clicks reuse the same
		// instance and keep its state.
		if (smsFragment.analyseFragment == null) 
		{
			smsFragment.analyseFragment = new SmsAnalyseFragment();	
		}
		smsFragment.switchFragment(smsFragment.analyseFragment, false);
		
	}		
}
