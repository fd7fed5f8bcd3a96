package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.BaseSmsChecker;
import com.ixrara.ixnovia.data.SyncTimeoutTask;
import com.ixrara.ixnovia.model.ContactInfo;

/**
 * Timeout of an unsubscribe that starts by querying the services in use: when no reply ended it,
 * the listeners are told, the check is recorded as timed out and the request leaves the checker's
 * queue.
 */
class ServiceUnsubscribeTimeoutTask extends SyncTimeoutTask {

	final BaseSmsChecker checker;
	final String bizName;
	final ContactInfo request;

	ServiceUnsubscribeTimeoutTask(BaseSmsChecker checker, int type, String bizName, ContactInfo request) {
		super(checker, type);
		this.checker = checker;
		this.bizName = bizName;
		this.request = request;
	}

	/**
	 * Timeout of the second step, the list index sent back to the carrier: the checker drops the
	 * cancel by its name alone.
	 */
	ServiceUnsubscribeTimeoutTask(BaseSmsChecker checker, int type, String bizName) {
		this(checker, type, bizName, null);
	}

	@Override
	public void run() {
		synchronized (checker.pendingMap) {
			long current = checker.checkStartTimes.get(checkType, -1L);
			// A newer request of the type replaced this one, or its reply came: nothing to do.
			if (current == -1L || current != expectedToken) {
				return;
			}
			checker.checkStartTimes.remove(checkType);
			checker.pendingPayloads.remove(checkType);
		}
		checker.dropRequest(checkType, bizName, null, request);
		checker.removeTask(expectedToken, -2);
		checker.notifyCallbacks(checkType, "退订业务超时,业务：" + bizName + " 退订不成功，请您稍后再试!");
	}
}
