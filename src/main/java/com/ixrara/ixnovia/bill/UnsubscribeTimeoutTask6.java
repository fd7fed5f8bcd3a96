package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.BaseSmsChecker;
import com.ixrara.ixnovia.data.SyncTimeoutTask;

/**
 * Timeout of the second step of an unsubscribe, the list index sent back to the carrier: when no
 * reply ended it, the listeners are told, the check is recorded as timed out and the checker drops
 * the cancel by its name.
 */
class UnsubscribeTimeoutTask6 extends SyncTimeoutTask {

	final BaseSmsChecker checker;
	final String bizName;

	UnsubscribeTimeoutTask6(BaseSmsChecker checker, int type, String bizName) {
		super(checker, type);
		this.checker = checker;
		this.bizName = bizName;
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
		checker.dropRequest(checkType, bizName, null, null);
		checker.removeTask(expectedToken, -2);
		checker.notifyCallbacks(checkType, "退订业务超时,业务：" + bizName + " 退订不成功，请您稍后再试!");
	}
}
