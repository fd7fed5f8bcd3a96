/*
 * Posted by HoursLoader once hourItems is built. On the handler's thread it removes the waiting
 * placeholder, shows the hour list and attaches the fragment's hourAdapter.
 */
package com.ixnovia;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

/**
 * 显示小时流量
 */
class HoursListUpdater implements Runnable {

	/**
	 * 持有者
	 */
	final HoursLoader loader;

	HoursListUpdater(HoursLoader l) {
		super();
		loader = l;
	}
	
	public void run() {
		// 清空原有字样
		LinearLayout waittingView = (LinearLayout) loader.fragment.rootView
				.findViewById(R.id.linearLayout_waitting);
		waittingView.removeAllViews();
		ListView listView_net_days_hour = (ListView) loader.fragment.rootView
				.findViewById(R.id.listView_net_days_hour);
		listView_net_days_hour.setVisibility(View.VISIBLE);
		// The adapter is attached only now, so the list first draws with the loaded rows.
		listView_net_days_hour.setAdapter(loader.fragment.hourAdapter);
	}
}
