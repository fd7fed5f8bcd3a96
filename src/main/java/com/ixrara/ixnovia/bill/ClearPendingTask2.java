package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.SyncTimeoutTask;

/**
 * Timeout of one of the queries whose replies are shown together: while it is still pending, the
 * pair's collected results are dropped (so the pair can be asked for again) and the listeners told.
 */
class ClearPendingTask2 extends SyncTimeoutTask {
	final HanSmsChecker manager;

	ClearPendingTask2(HanSmsChecker manager, int type) {
		super(manager, type);
		this.manager = manager;
	}

	@Override
	public void run() {
		long token = manager.checkStartTimes.get(checkType, -1L);
		if (token != -1L && token == expectedToken) {
			manager.checkStartTimes.remove(checkType);
			manager.pendingPayloads.remove(checkType);
			manager.pendingJsonResults.clear();
			manager.removeTask(expectedToken, -2);
			manager.notifyCallbacks(checkType, "查询超时,请您稍后再试!");
		}
	}
}
