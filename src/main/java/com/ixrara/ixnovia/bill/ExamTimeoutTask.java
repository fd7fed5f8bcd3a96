package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.SyncListener;

import java.util.TimerTask;

/**
 * Ends an overrunning check only while steps remain: clears them, resets optimizing, reports code
 * 3.
 */
class ExamTimeoutTask extends TimerTask {
	final JilinSmsChecker manager;

	ExamTimeoutTask(JilinSmsChecker manager) {
		this.manager = manager;
	}

	@Override
	public void run() {
		if (manager.optimizeSteps.size() > 0) {
			manager.optimizeSteps.clear();
			manager.optimizing = false;
			for (SyncListener listener : manager.syncListeners) {
				listener.onFailure(3, "额哦，系统无法在指定时间内完成体检，本次体检将提前结束!");
			}
		}
	}
}
