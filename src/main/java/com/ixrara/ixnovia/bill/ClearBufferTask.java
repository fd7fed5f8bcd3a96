/*
 * Scheduled task that empties the manager's pending JSON collection each time it runs, without any
 * token check.
 */
package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.SyncTimeoutTask;

//清理定时任务
class ClearBufferTask extends SyncTimeoutTask {
	final HunanBusinessChecker manager59;
	
	ClearBufferTask(HunanBusinessChecker mgr, int id) {
		super(mgr, id);
		manager59 = mgr;
	}
	
	@Override
	public void run() {
		manager59.pendingJsons.clear();
	}
}
