/*
 * compare only delegates to compareTraffic, which holds the ordering.
 */
package com.ixrara.ixnovia.widget;

import com.ixrara.ixnovia.model.UsageStatistics;

import java.util.Comparator;

/**
 * Orders by getReceivedBytes()+getSentBytes(), largest first. A null on either side compares as equal.
 */
public class TrafficComparator implements Comparator<UsageStatistics> {
	
	/**
	 * Compares the long sums with < and > instead of subtracting, so the result is only -1, 0 or 1
	 * and cannot overflow an int. Equal totals give 0.
	 */
	public int compareTraffic(UsageStatistics t1, UsageStatistics t2) {
		int rtn = 0;
		
		if (t1 != null && t2 != null) {
			if (t1.getReceivedBytes()+t1.getSentBytes() > (t2.getReceivedBytes()+t2.getSentBytes())) {
				rtn = -1;
			}
			else if (t1.getReceivedBytes()+t1.getSentBytes() < (t2.getReceivedBytes()+t2.getSentBytes())) {
				rtn = 1;
			}
		}
		
		return rtn;
	}
	
	@Override
	public int compare(UsageStatistics t1, UsageStatistics t2) {
		return compareTraffic(t1, t2);
	}
}
