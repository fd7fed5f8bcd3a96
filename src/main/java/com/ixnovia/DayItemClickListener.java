/*
 * Item click handler for the days list that opens the hourly view of the clicked day, but only for
 * days that have data in dayMap. One NetDaysViewFragment per row is reused through the fragment's
 * hourMap.
 */
package com.ixnovia;

import android.view.View;
import android.widget.AdapterView;

import com.ixrara.ixnovia.model.UsageStatistics;

/**
 * 绑定监听
 */
class DayItemClickListener implements AdapterView.OnItemClickListener {

	/**
	 * @param fragment
	 */
	DayItemClickListener(NetDaysFragment fragment) {
		super();
		this.fragment = fragment;
	}

	public void onItemClick(AdapterView parent, View v, int position, long id) {
		// dayMap stays null until DaysLoader sets it, so clicks before loading do nothing.
		if (null != fragment.dayMap) {
			UsageStatistics usageStatistics = (UsageStatistics) fragment.dayMap.get(position+1);
			if (null != usageStatistics) {
				// hourMap is keyed by the zero-based row, while dayMap uses the day of month,
				// which is row + 1.
				NetDaysViewFragment daysView = (NetDaysViewFragment) fragment.hourMap.get(position);
				if (null == daysView) {
					daysView = new NetDaysViewFragment();
					// The date is taken from the record itself, not from the row index.
					daysView.setDate(usageStatistics.getYear(),usageStatistics.getMonth(),usageStatistics.getDay());
					fragment.hourMap.put(position, daysView);
				}
				fragment.switchFragment(daysView, false);
			}
		}
	}

	final NetDaysFragment fragment;
}
