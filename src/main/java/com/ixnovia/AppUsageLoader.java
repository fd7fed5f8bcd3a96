/*
 * Background thread that reads this month's and today's per-app traffic from the fragment's data
 * service and turns each record into a row map holding an icon, a label and two formatted byte
 * counts. It fills the fragment's monthApps and dayApps lists. The month pass runs first: it
 * clears the fragment's loading flag and posts AppMonthUpdater, so the month view appears before
 * the day query starts. The day pass then posts AppDayUpdater.
 */
package com.ixnovia;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.ixrara.ixnovia.model.UsageStatistics;
import com.ixrara.ixnovia.widget.TrafficComparator;
import com.ixrara.util.DownloadUtils;

import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 加载手机应用流量线程
 */
class AppUsageLoader extends Thread {

	/**
	 * @param f
	 */
	AppUsageLoader(NetAppFragment f) {
		super();
		fragment = f;
	}

	@Override
	public void run() {
		// The package manager resolves each record's title as a package name to get that app's
		// icon and label.
		PackageManager pm = fragment.rootView.getContext().getPackageManager();

		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based and is passed to the data service as it is. Both queries
		// use the same year and month.
		int month = cal.get(Calendar.MONTH);
		List<UsageStatistics> list = fragment.dataService.getMonthlyAppTraffic(year, month);
		if (null != list && list.size() > 0) {
			// The old rows are cleared only when the new result is non-empty. A null or empty
			// result leaves the previous rows in place.
			fragment.monthApps.clear();
			// The list is sorted with TrafficComparator before rows are built, so row order
			// follows that comparator.
			Collections.sort(list, new TrafficComparator());
			for (UsageStatistics us : list) {
				// Records whose title is this app's own package name are left out of the list.
				if ("com.ixrara.ixnovia".equals(us.getTitle()))
					continue;
				Map<String, Object> item = new HashMap<String, Object>();
				ApplicationInfo ai = null;
				try {
					ai = pm.getApplicationInfo(us.getTitle(), 1);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				// When the package is not found, ai stays null and the row falls back to the raw
				// title as its name, with no icon entry.
				if (null != ai) {
					item.put("icon", pm.getApplicationIcon(ai));
					item.put("name", pm.getApplicationLabel(ai));
				} else {
					item.put("name", us.getTitle());
				}
				// The 3G value is received plus sent; the other value is total sent plus total received, minus that
				// sum. For example, 3 + 2 = 5, and 10 + 4 - 5 = 9.
				long v3g = us.getReceivedBytes() + us.getSentBytes();
				long vw = us.getTotalSentBytes() + us.getTotalReceivedBytes() - v3g;
				item.put("val3g", DownloadUtils.formatFileSizeCompact(v3g));
				item.put("valw", DownloadUtils.formatFileSizeCompact(vw));
				fragment.monthApps.add(item);
			}
		}
		// These flags are set before the day pass, so the fragment treats the data as loaded as
		// soon as the month list is ready.
		fragment.loading = false;
		fragment.dataLoaded = true;
		fragment.handler.post(new AppMonthUpdater(this));

		// Today's day of month comes from the same Calendar instance, so both passes refer to the
		// same date.
		int day = cal.get(Calendar.DAY_OF_MONTH);
		list = fragment.dataService.getDailyAppTraffic(year, month, day);
		if (null != list && list.size() > 0) {
			// The same rule as the month list applies: rows are cleared only when today's result
			// is non-empty.
			fragment.dayApps.clear();
			Collections.sort(list, new TrafficComparator());
			for (UsageStatistics us : list) {
				if ("com.ixrara.ixnovia".equals(us.getTitle()))
					continue;
				Map<String, Object> item = new HashMap<String, Object>();
				ApplicationInfo ai = null;
				try {
					ai = pm.getApplicationInfo(us.getTitle(), 1);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				if (null != ai) {
					item.put("icon", pm.getApplicationIcon(ai));
					item.put("name", pm.getApplicationLabel(ai));
				} else {
					item.put("name", us.getTitle());
				}
				long v3g = us.getReceivedBytes() + us.getSentBytes();
				long vw = us.getTotalSentBytes() + us.getTotalReceivedBytes() - v3g;
				item.put("val3g", DownloadUtils.formatFileSizeCompact(v3g));
				item.put("valw", DownloadUtils.formatFileSizeCompact(vw));
				fragment.dayApps.add(item);
			}
		}
		// Posted whether or not today's result had rows, so the day adapter is notified on every
		// run.
		fragment.handler.post(new AppDayUpdater(this));
	}

	final NetAppFragment fragment;

}
