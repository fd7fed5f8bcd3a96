/*
 * SmsDaysLoadThread posts DaysListShowTask after it has filled hourList. The task shows the hourly
 * list view and attaches the fragment's hourAdapter to it.
 */
package com.ixnovia;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

/**
 * 显示每小时短信列表UI线程
 * @ClassName: DaysListShowTask 
 * @Description: 显示每小时短信列表UI线程
 *
 */
class DaysListShowTask implements Runnable
{
	final SmsDaysLoadThread daysThread;
	DaysListShowTask(SmsDaysLoadThread arg0)
	{
		daysThread = arg0;
	}
	@Override
	public void run()
	{
		LinearLayout linearLayout = (LinearLayout) daysThread.daysFragment.rootView.findViewById(R.id.linearLayout_waitting);
		// The waiting layout is emptied before the list view is made visible.
		linearLayout.removeAllViews();
		ListView listView = (ListView) daysThread.daysFragment.rootView.findViewById(R.id.listView_net_days_hour);
		listView.setVisibility(View.VISIBLE);
		listView.setAdapter(daysThread.daysFragment.hourAdapter);			
	}
}
