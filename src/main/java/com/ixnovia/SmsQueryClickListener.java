/*
 * On click, starts a package usage query and puts a querying text on the given view.
 */
package com.ixnovia;

import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

/**
 * 查询短信统计信息点击监听类
 * @ClassName: SmsQueryClickListener 
 * @Description: 查询短信统计信息点击监听类
 */
class SmsQueryClickListener implements View.OnClickListener
{
	final SmsFragment smsFragment;
	final TextView queryView;
	SmsQueryClickListener(SmsFragment f, TextView v)
	{
		smsFragment = f;
		queryView = v;
	}
	@Override
	public void onClick(View v)
	{
		// Without smsStats no query is made, but the label still changes to 查询中.... The two
		// durations passed are one minute and five minutes.
		if (smsFragment.smsStats != null)
			smsFragment.smsStats.queryPackageUsage(DateUtils.MINUTE_IN_MILLIS, DateUtils.MINUTE_IN_MILLIS * 5);
		queryView.setText("查询中...");
	}		
}
