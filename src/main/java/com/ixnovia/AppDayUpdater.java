/*
 * Posted by AppUsageLoader through the fragment's handler once dayApps is rebuilt, so the day
 * adapter redraws with the new rows.
 */
package com.ixnovia;

/**
 * 刷新按日列表
 */
class AppDayUpdater implements Runnable {
	/**
	 * 持有者
	 */
	final AppUsageLoader loader;

	AppDayUpdater(AppUsageLoader l) {
		super();
		loader = l;
	}

	public void run() {
		loader.fragment.dayAdapter.notifyDataSetChanged();
	}
}
