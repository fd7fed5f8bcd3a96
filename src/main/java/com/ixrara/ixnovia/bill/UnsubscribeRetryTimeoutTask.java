package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.SyncTimeoutTask;

/**
 * Timeout of the second step of an unsubscribe on CheckSmsHbImpl, the index sent back from the
 * services in use. It acts only while the stored time still equals expectedToken: the listeners
 * are told, the first request leaves the unsubscribe queue and the check is recorded as timed out.
 */
class UnsubscribeRetryTimeoutTask extends SyncTimeoutTask {

	final CheckSmsHbImpl manager;
	final String serviceName;

	UnsubscribeRetryTimeoutTask(CheckSmsHbImpl manager, int type, String serviceName) {
		super(manager, type);
		this.manager = manager;
		this.serviceName = serviceName;
	}

	@Override
	public void run() {
		long current = manager.checkStartTimes.get(checkType, -1L);
		if (current != -1L && current == expectedToken) {
			manager.notifyCallbacks(checkType, "退订业务超时,业务：" + serviceName
					+ " 退订不成功，请您稍后再试!");
			manager.checkStartTimes.remove(checkType);
			manager.pendingPayloads.remove(checkType);
			manager.unsubscribeWaitTimes.remove(serviceName);
			// Drops the head of the queue; the size check keeps remove(0) off an empty list.
			if (manager.unsubscribeTasks.size() > 0) {
				manager.unsubscribeTasks.remove(0);
			}
			manager.removeTask(expectedToken, -2);
		}
	}
}
