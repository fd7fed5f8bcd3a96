/*
 * Runs after the day list is built: it removes the waiting views from their container, makes the
 * day list visible and attaches the fragment's dayAdapter.
 */
package com.ixnovia;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

class ShowSmsDaysRunnable implements Runnable {
	
	final LoadSmsDaysThread loader;
	
	ShowSmsDaysRunnable(LoadSmsDaysThread loader) {
		this.loader = loader;
	}

	@Override
	public void run() {
		LinearLayout layout = (LinearLayout)loader.fragment.rootView.findViewById(R.id.linearLayout_waitting);
		layout.removeAllViews();
		ListView listView = (ListView)loader.fragment.rootView.findViewById(R.id.listView_net_days);
		listView.setVisibility(View.VISIBLE);
		listView.setAdapter(loader.fragment.dayAdapter);
	}
}
