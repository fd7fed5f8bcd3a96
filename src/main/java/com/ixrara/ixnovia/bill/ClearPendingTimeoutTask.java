package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.SyncTimeoutTask;

/**
 * Timeout of one query of the balance and real-time cost pair: when its reply has not come, the
 * listeners are told, the check is recorded as timed out and the half-filled pair is dropped, so
 * that the next query sends both again.
 */
class ClearPendingTimeoutTask extends SyncTimeoutTask {

	final NxSmsChecker checker;

	ClearPendingTimeoutTask(NxSmsChecker checker, int type) {
		super(checker, type);
		this.checker = checker;
	}

	@Override
	public void run() {
		synchronized (checker.pendingMap) {
			long current = checker.checkStartTimes.get(checkType, -1L);
			if (current == -1L || current != expectedToken) {
				return;
			}
			checker.checkStartTimes.remove(checkType);
			checker.pendingPayloads.remove(checkType);
		}
		checker.pendingJsons.clear();
		checker.removeTask(expectedToken, -2);
		checker.notifyCallbacks(checkType, "查询超时,请您稍后再试!");
	}
}
