package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.SyncTimeoutTask;

/**
 * Timeout of one of two queries whose replies are shown together: while it is still pending, the
 * pair's collected results are dropped (so the pair can be asked for again) and the listeners told.
 */
class ChangeFeePlanNameTimeout extends SyncTimeoutTask {
	final MobileSmsChecker manager;

	ChangeFeePlanNameTimeout(MobileSmsChecker manager, int type) {
		super(manager, type);
		this.manager = manager;
	}

	@Override
	public void run() {
		long token = manager.checkStartTimes.get(checkType, -1L);
		if (token != -1L && token == expectedToken) {
			manager.checkStartTimes.remove(checkType);
			manager.pendingPayloads.remove(checkType);
			// The balance pair and the package pair each keep their results apart.
			if (checkType == manager.typeBalance || checkType == manager.typeAccumulated) {
				manager.queryResults.clear();
			} else {
				manager.mealResults.clear();
			}
			manager.removeTask(expectedToken, -2);
			manager.notifyCallbacks(checkType, "查询超时,请您稍后再试!");
		}
	}
}
