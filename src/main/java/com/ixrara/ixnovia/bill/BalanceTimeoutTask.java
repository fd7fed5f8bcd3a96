package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.SyncTimeoutTask;

/**
 * Timeout of one of two queries whose replies are shown together: while it is still pending, the
 * pair's collected results are dropped (so the pair can be asked for again) and the listeners told.
 */
class BalanceTimeoutTask extends SyncTimeoutTask {
	final JilinSmsChecker manager;

	BalanceTimeoutTask(JilinSmsChecker manager, int type) {
		super(manager, type);
		this.manager = manager;
	}

	@Override
	public void run() {
		long token = manager.checkStartTimes.get(checkType, -1L);
		if (token != -1L && token == expectedToken) {
			manager.checkStartTimes.remove(checkType);
			manager.pendingPayloads.remove(checkType);
			manager.billCache.clear();
			manager.removeTask(expectedToken, -2);
			manager.notifyCallbacks(checkType, "查询超时,请您稍后再试!");
		}
	}
}
