package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.SyncTimeoutTask;

/**
 * Timeout of one of the paired data and message usage queries of CheckSmsJxImpl. While its token
 * is still the newest of its type, it ends the check, drops the waiting pair so that the usage can
 * be asked again, and tells the listeners that no reply came.
 */
class FlowQueryTimeoutTask extends SyncTimeoutTask {

	final CheckSmsJxImpl manager;

	FlowQueryTimeoutTask(CheckSmsJxImpl manager, int type) {
		super(manager, type);
		this.manager = manager;
	}

	@Override
	public void run() {
		long current = manager.checkStartTimes.get(checkType, -1L);
		if (current != -1L && current == expectedToken) {
			manager.checkStartTimes.remove(checkType);
			manager.pendingPayloads.remove(checkType);
			manager.pendingBills.clear();
			manager.removeTask(expectedToken, -2);
			manager.notifyCallbacks(checkType, "查询超时,请您稍后再试!");
		}
	}
}
