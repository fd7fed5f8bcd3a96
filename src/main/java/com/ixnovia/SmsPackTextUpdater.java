/*
 * SmsPackTextUpdater is a Runnable that sets the given SmsFragment's SMS package label to the
 * message passed in at construction.
 */
package com.ixnovia;

import android.widget.TextView;

/**
 * 显示短信套餐文本的UI线程
 * @ClassName: SmsPackTextUpdater 
 * @Description: 显示短信套餐文本的UI线程
 */
class SmsPackTextUpdater implements Runnable
{
	final SmsFragment smsFragment;
	final String message;
	SmsPackTextUpdater(SmsFragment arg0, String s)
	{
		smsFragment = arg0;
		message = s;
	}
	@Override
	public void run()
	{
		TextView pamView = (TextView) smsFragment.rootView.findViewById(R.id.textView_sms_pack);
		pamView.setText(message);		
	}	
}
