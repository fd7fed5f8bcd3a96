package com.ixnovia;

import android.widget.TextView;

import com.ixrara.ixnovia.model.StatisticsItem;

import java.util.Map;

/**
 * 简要显示套餐信息，UI显示用
 * @ClassName: SmsPackSummaryUpdater 
 * @Description: 简要显示套餐信息，UI显示用
 */
class SmsPackSummaryUpdater implements Runnable
{
	final SmsFragment smsFragment;
	final Map<String, StatisticsItem> summaryMap;
	SmsPackSummaryUpdater(SmsFragment arg0, Map<String, StatisticsItem> map)
	{
		smsFragment = arg0;
		summaryMap = map;
	}
	@Override
	public void run()
	{
		TextView pamView = (TextView) smsFragment.rootView.findViewById(R.id.textView_sms_pack);
		// A missing sms entry is shown as no SMS package. Otherwise getTotal, getUsed and getRemaining
		// fill the total, used and remaining counts.
		StatisticsItem smsItem = summaryMap.get("sms");
		if (smsItem != null)
		{
			StringBuilder builder = new StringBuilder("免费短信共");
			builder.append(smsItem.getTotal()).append("条，");
			builder.append("已用").append(smsItem.getUsed()).append("条，");
			builder.append("剩余").append(smsItem.getRemaining()).append("条");
			pamView.setText(builder.toString());
		}
		else
		{
			pamView.setText("您没有订购短信套餐");	
		}			
	}
	
}
