/*
 * Scheduled task that, like the buffer cleaner, empties the manager's pending JSON collection each
 * time it runs.
 */
package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.SyncTimeoutTask;

//清理定时任务
class ClearCacheTask extends SyncTimeoutTask {
	final HunanBusinessChecker manager58;
	
	ClearCacheTask(HunanBusinessChecker mgr, int id) {
		super(mgr, id);
		manager58 = mgr;
	}
	
	@Override
	public void run() {
		manager58.pendingJsons.clear();
	}
}
