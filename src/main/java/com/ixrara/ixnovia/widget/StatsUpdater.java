package com.ixrara.ixnovia.widget;

class StatsUpdater implements Runnable{
	final FloatingWindow floatWindow;
	final long memoryBytes;
	final long durationMinutes;
	final long smsCount;
	
	StatsUpdater(FloatingWindow floatWindow, long netStat, long callStat, long smsStat) {
		this.floatWindow = floatWindow;
		this.memoryBytes = netStat;
		this.durationMinutes = callStat;
		this.smsCount = smsStat;
	}
	
	/**
	 * Skipped until createView has set the text views.
	 */
	public void run() {
		if (this.floatWindow.netStatView != null) {
			// Converts bytes to megabytes with one decimal: 1572864 gives "1.5M". The call value
			// below uses integer division by 60.
			this.floatWindow.netStatView.setText(this.floatWindow.format.format(this.memoryBytes/1024L/1024F)+"M");
			this.floatWindow.callStatView.setText((this.durationMinutes/60L)+"分钟");
			this.floatWindow.smsStatView.setText(this.smsCount+"条");
		}
	}
}
