package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.SyncTimeoutTask;
import com.ixrara.ixnovia.model.ContactInfo;

/**
 * Timeout of the first step of an unsubscribe on CheckSmsCqImpl, the business-list query whose
 * reply gives the index to send back. It acts only while the stored time still equals
 * expectedToken: the listeners are told, and the request leaves the unsubscribe queue.
 */
class CancelRequestTimeout extends SyncTimeoutTask {

	final CheckSmsCqImpl manager;
	final String bizName;
	final ContactInfo biz;

	CancelRequestTimeout(CheckSmsCqImpl manager, int type, String bizName, ContactInfo biz) {
		super(manager, type);
		this.manager = manager;
		this.bizName = bizName;
		this.biz = biz;
	}

	@Override
	public void run() {
		long current = manager.checkStartTimes.get(checkType, -1L);
		if (current != -1L && current == expectedToken) {
			manager.notifyCallbacks(checkType, "退订业务超时,业务：" + bizName
					+ " 退订不成功，请您稍后再试!");
			manager.checkStartTimes.remove(checkType);
			manager.pendingPayloads.remove(checkType);
			manager.cancelTimes.remove(bizName);
			manager.cancelTasks.remove(biz);
		}
	}
}
