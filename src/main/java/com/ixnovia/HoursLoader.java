/*
 * Background thread that reads the hourly traffic for the fragment's chosen year, month and day.
 * Each record becomes a row with a 12-hour label and the formatted sum of sent and received bytes.
 * It then marks the fragment ready and posts HoursListUpdater.
 */
package com.ixnovia;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.ixrara.ixnovia.model.UsageStatistics;
import com.ixrara.util.DownloadUtils;

/**
 * 加载小时列表线程
 */
class HoursLoader extends Thread {

	/**
	 * @param f
	 */
	HoursLoader(NetDaysViewFragment f) {
		super();
		fragment = f;
	}

	@Override
	public void run() {
		List<UsageStatistics> hourData = fragment.dataService
				.getHourlyTraffic(fragment.year, fragment.month,
						fragment.day);
		if (null != hourData && hourData.size() > 0) {
			// Rows are replaced only when the query returns records. A null or empty result keeps
			// the previous rows.
			fragment.hourItems.clear();
			for (UsageStatistics us : hourData) {
				Map<String, Object> item = new HashMap<String, Object>();
				StringBuilder dateStr = new StringBuilder();
				// Turns a 24-hour value into a 12-hour label: 13 becomes "下午 1:00" and 12 becomes
				// "下午 12:00". setGrade changes the shared object itself.
				if (us.getHour() >= 12) {
					dateStr.append("下午 ");
					if (us.getHour() > 12)
						us.setHour(us.getHour()-12);
				} else
					dateStr.append("上午 ");
				// Hours below 12 keep their value, so hour 9 is labelled 上午 9:00.
				dateStr.append(us.getHour()).append(":00");
				item.put("hour", dateStr.toString());
				// The value shown is the record's sent plus received bytes, formatted by
				// DownloadUtils.
				item.put("value", DownloadUtils.formatFileSize(us
						.getSentBytes() + us.getReceivedBytes()));
				fragment.hourItems.add(item);
			}
		}
		fragment.loading = false;
		fragment.dataReady = true;
		fragment.handler.post(new HoursListUpdater(this));
	}

	final NetDaysViewFragment fragment;
}
