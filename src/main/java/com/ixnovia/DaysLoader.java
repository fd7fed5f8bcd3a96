/*
 * Background thread that builds one row per day of the current month for the days list. Each row
 * shows that day's sent plus received bytes, or a dash when there is no data. It then marks the
 * fragment ready and posts DaysListUpdater. It also stores the month's statistics in dayMap, which
 * the adapter and click listener read by day of month.
 */
package com.ixnovia;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import com.ixrara.ixnovia.model.UsageStatistics;
import com.ixrara.util.DownloadUtils;

/**
 * 加载天列表线程
 */
class DaysLoader extends Thread {

	/**
	 * @param f
	 */
	DaysLoader(NetDaysFragment f) {
		super();
		fragment = f;
	}

	@Override
	public void run() {
		// 构造按天数流量列表
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		// This is the number of days in the current month, e.g. 30 for a 30-day month, so the list
		// covers every day.
		int maxDays = calendar.getActualMaximum(Calendar.DATE);
		fragment.dayMap = fragment.dataService.getDailyStatistics(year, month);
		// Unlike the per-app lists, dayItems is cleared on every run, so a rerun does not append
		// duplicate rows.
		fragment.dayItems.clear();
		if (null != fragment.dayMap && fragment.dayMap.size() > 0) {
			for (int i = 1; i <= maxDays; i++) {
				Map<String, Object> item = new HashMap<String, Object>();
				// Calendar.MONTH is zero-based, so month + 1 gives the label month; e.g. the fifth
				// day of March is labelled 3月5日.
				item.put("date", (month + 1) + "月" + i + "日");
				UsageStatistics us = (UsageStatistics) fragment.dayMap.get(i);
				if (null != us) {
					item.put("value",
							DownloadUtils.formatFileSize(us.getSentBytes() + us.getReceivedBytes()));
				} else {
					item.put("value", " - ");
				}
				fragment.dayItems.add(item);
			}
		} else {
			// With no statistics at all, every day still gets a row showing a dash.
			for (int i = 1; i <= maxDays; i++) {
				Map<String, Object> item = new HashMap<String, Object>();
				item.put("date", (month + 1) + "月" + i + "日");
				item.put("value", " - ");
				fragment.dayItems.add(item);
			}
		}
		fragment.loading = false;
		fragment.dataReady = true;
		fragment.handler.post(new DaysListUpdater(this));
	}

	final NetDaysFragment fragment;
}
