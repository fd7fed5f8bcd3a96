package com.ixrara.ixnovia.widget;

/**
 * Receives call statistics: running totals through onTrafficRecorded and single entries through
 * onRecord.
 */
public interface CallStatListener {
	
	public abstract void onTrafficRecorded(String type, long callDuration, int callCount, long curCallDuration);
	
	public abstract boolean onRecord(String type, String number, int flag, int count, long time);
	
}
