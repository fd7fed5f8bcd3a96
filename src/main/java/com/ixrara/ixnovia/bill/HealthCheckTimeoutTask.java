/*
 * Ends a health check that ran past its deadline. If optimize steps are still queued, it clears
 * them and sets optimizing to false. It then reports failure code 3 to each sync listener.
 */
package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.SyncListener;

import java.util.TimerTask;

class HealthCheckTimeoutTask extends TimerTask {

	@Override
	public void run() {
		// An empty step list means the check already finished in time, so no failure is reported.
		if (manager.optimizeSteps.size() > 0) {
			if (manager.optimizeSteps != null) {
				manager.optimizeSteps.clear();
			}

			manager.optimizing = false;

			if (manager.syncListeners != null && manager.syncListeners.size() > 0) {
				for (SyncListener l : manager.syncListeners) {
					l.onFailure(3, "额哦，系统无法在指定时间内完成体检，本次体检将提前结束!");
				}
			}
		}
	}

	HealthCheckTimeoutTask(HanSmsChecker outer) {
		this.manager = outer;
	}

	private HanSmsChecker manager;
}
