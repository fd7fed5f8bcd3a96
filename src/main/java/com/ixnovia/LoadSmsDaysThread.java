/*
 * Builds one list row per day of the current month in the background. Each row is a map with a
 * "date" label and a "value" holding that day's count or a dash. Counts come from
 * dataManager.queryDayCounts and are kept in fragment.unusedCounts for the adapter and the click
 * listener. Finally the flags are updated and ShowSmsDaysRunnable is posted.
 */
package com.ixnovia;

import com.ixrara.ixnovia.model.RankedItem;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

class LoadSmsDaysThread extends Thread {

	final SmsDaysFragment fragment;
	
	LoadSmsDaysThread(SmsDaysFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public void run() {
		Calendar calendar = Calendar.getInstance();		
		int year = calendar.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, so the label adds one. For example, March gives 2 and
		// labels such as "3月1日".
		int month = calendar.get(Calendar.MONTH);
		// The actual maximum gives 28 to 31 rows, so every day of the month gets a row even when
		// it has no data.
		int days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		fragment.unusedCounts = fragment.dataManager.queryDayCounts(4, year, month);
		
		fragment.dayList.clear();
		String lDate, lCount;
		if(fragment.unusedCounts!=null && fragment.unusedCounts.size()>0) {
			for (int i = 1; i <= days; i++) {
				Map<String, String> hash = new HashMap<String, String>();		
				lDate = (month + 1) + "月" + i + "日";
				hash.put("date", lDate);	
				// Counts are looked up by day number starting at 1, not by a zero-based index.
				RankedItem item = (RankedItem)fragment.unusedCounts.get(i);
				if(item!=null) {
					lCount = (item).getSortKey() + "条";
					hash.put("value", lCount);
				} else {
					hash.put("value", " - ");
				}
				fragment.dayList.add(hash);
			}
		} else {
			for (int i = 1; i <= days; i++) {
				Map<String, String> hash = new HashMap<String, String>();		
				lDate = (month + 1) + "月" + i + "日";
				hash.put("date", lDate);
				hash.put("value", " - ");
				fragment.dayList.add(hash);
			}
		}
		
		fragment.loadRequested = false;
		fragment.dataLoaded = true;
		fragment.handler.post(new ShowSmsDaysRunnable(this));
	}
}
