package com.ixrara.ixnovia.widget;

/**
 * Receives each new call through onCallRecorded and each new SMS through onRecord.
 */
public interface CallStatListener {
	
	public abstract void onCallRecorded(String number, long duration, int type, long date);
	
	public abstract boolean onRecord(String number, String body, int count, int type, long date);
	
}
