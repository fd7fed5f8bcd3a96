/*
 * On click, reopens the SmsFragment's page by passing the fragment's own tag to openPage.
 */
package com.ixnovia;

import android.view.View;

/**
 * 单击按标签打开页面
 * @ClassName: SmsRefreshClickListener 
 * @Description: 单击按标签打开页面
 */
class SmsRefreshClickListener implements View.OnClickListener
{
	final SmsFragment smsFragment;
	SmsRefreshClickListener(SmsFragment f)
	{
		this.smsFragment = f;
	}
	@Override
	public void onClick(View v)
	{
		smsFragment.openPage(smsFragment.tag);
	}	
}
