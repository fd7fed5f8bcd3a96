/*
 * Posted by DaysLoader once dayItems is built. On the handler's thread it removes the waiting
 * placeholder, shows the days list and attaches the fragment's dayAdapter.
 */
package com.ixnovia;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

/**
 * 显示天列表
 */
class DaysListUpdater implements Runnable {

	/**
	 * 持有者
	 */
	final DaysLoader loader;

	DaysListUpdater(DaysLoader l) {
		super();
		loader = l;
	}
	
	public void run() {
		// 清空原有字样
		LinearLayout waittingView = (LinearLayout) loader.fragment.rootView
				.findViewById(R.id.linearLayout_waitting);
		waittingView.removeAllViews();
		ListView listView_net_days = (ListView) loader.fragment.rootView
				.findViewById(R.id.listView_net_days);
		listView_net_days.setVisibility(View.VISIBLE);
		// The adapter is attached only here, after loading, so the list first draws with the full
		// set of rows.
		listView_net_days.setAdapter(loader.fragment.dayAdapter);
	}
}
