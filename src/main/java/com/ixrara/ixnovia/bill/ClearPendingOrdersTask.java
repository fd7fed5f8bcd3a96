package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.SyncTimeoutTask;

/**
 * Timeout of one of the paired balance and real-time fee queries of CheckSmsGdImpl. While its
 * token is still the newest of its type, it ends the check, drops the waiting pair so that the
 * balance can be asked again, and tells the listeners that no reply came.
 */
class ClearPendingOrdersTask extends SyncTimeoutTask {

	final CheckSmsGdImpl manager;

	ClearPendingOrdersTask(CheckSmsGdImpl manager, int type) {
		super(manager, type);
		this.manager = manager;
	}

	@Override
	public void run() {
		long current = manager.checkStartTimes.get(checkType, -1L);
		if (current != -1L && current == expectedToken) {
			manager.checkStartTimes.remove(checkType);
			manager.pendingPayloads.remove(checkType);
			manager.balanceReplies.clear();
			manager.removeTask(expectedToken, -2);
			manager.notifyCallbacks(checkType, "查询超时,请您稍后再试!");
		}
	}
}
