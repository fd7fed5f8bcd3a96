package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.SyncListener;

import java.util.TimerTask;

/**
 * 体检流程超时。
 *
 */
class HealthCheckTimeoutTask22 extends TimerTask {
	final CheckSmsZjImpl manager;
	HealthCheckTimeoutTask22(CheckSmsZjImpl manager) {
		this.manager = manager;
	}

	@Override
	public void run() {
		// Fires when the check runs past its time. It acts only while steps are still queued. An
		// empty queue is left alone, and no listener is told anything.
		if(manager.pendingChecks.size() > 0) {
			if(manager.pendingChecks != null) {
				manager.pendingChecks.clear();
			}
			manager.optimizing = false;
			if(manager.syncListeners != null && manager.syncListeners.size() > 0) {
				for(SyncListener listener : manager.syncListeners) {
					listener.onFailure(3, "额哦，系统无法在指定时间内完成体检，本次体检将提前结束!");
				}
			}
		}
	}
	
}
