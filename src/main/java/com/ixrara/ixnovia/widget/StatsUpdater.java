/*
 * Writes the counters into the overlay's text views on the main thread. Before createView the
 * views are null, and the update is dropped.
 */
package com.ixrara.ixnovia.widget;

class StatsUpdater implements Runnable{
	final FloatingWindow floatWindow;
	final long netBytes;
	final long callSeconds;
	final long smsCount;
	
	StatsUpdater(FloatingWindow floatWindow, long netStat, long callStat, long smsStat) {
		this.floatWindow = floatWindow;
		this.netBytes = netStat;
		this.callSeconds = callStat;
		this.smsCount = smsStat;
	}
	
	public void run() {
		if (this.floatWindow.netStatView != null) {
			// Integer division to KB comes first, then float MB: 5,767,168 bytes gives 5632 and
			// then 5.5M. Calls show whole minutes, so 119 seconds shows 1.
			this.floatWindow.netStatView.setText(this.floatWindow.format.format(this.netBytes/1024L/1024F)+"M");
			this.floatWindow.callStatView.setText((this.callSeconds/60L)+"分钟");
			this.floatWindow.smsStatView.setText(this.smsCount+"条");
		}
	}
}
