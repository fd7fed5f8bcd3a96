/*
 * Deadline for a checkup: if queries are still pending, it clears them, resets the optimizing flag
 * and sends failure code 3 to every sync listener; with nothing pending it does nothing.
 */
package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.SyncListener;

import java.util.List;
import java.util.TimerTask;

//体检任务的超时任务
class PhysicalCheckTimeoutTask2 extends TimerTask {
	/** 上层业务类 */
	final HunanBusinessChecker manager;
	
	PhysicalCheckTimeoutTask2(HunanBusinessChecker mgr) {
		manager = mgr;
	}
	
	@Override
	public void run() {
		if (manager.pendingQueries.size() > 0) {
			if (manager.pendingQueries != null) {
				manager.pendingQueries.clear();
			}
			manager.optimizing = false;
			if (manager.syncListeners != null && manager.syncListeners.size() > 0) {
				for (SyncListener observer : (List<SyncListener>) manager.syncListeners) {
					observer.onFailure(3, "额哦，系统无法在指定时间内完成体检，本次体检将提前结束!");
				}
			}
		}
	}
}
