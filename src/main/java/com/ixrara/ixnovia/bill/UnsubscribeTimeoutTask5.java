package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.SyncTimeoutTask;

/**
 * 退订业务超时: the index of the business to cancel was sent and no result came.
 */
class UnsubscribeTimeoutTask5 extends SyncTimeoutTask {
	final JsSmsChecker manager;
	final String businessName;

	UnsubscribeTimeoutTask5(JsSmsChecker manager, int type, String businessName) {
		super(manager, type);
		this.manager = manager;
		this.businessName = businessName;
	}

	@Override
	public void run() {
		// Acts only while this request is still the pending one of its type.
		long token = manager.checkStartTimes.get(checkType, -1L);
		if (token != -1L && token == expectedToken) {
			manager.notifyCallbacks(checkType, "退订业务超时,业务：" + businessName + " 退订不成功，请您稍后再试!");
			manager.checkStartTimes.remove(checkType);
			manager.pendingPayloads.remove(checkType);
			manager.cancelTimes.remove(businessName);
			if (manager.unsubscribeTasks.size() > 0) {
				manager.unsubscribeTasks.remove(0);
			}
			manager.removeTask(expectedToken, -2);
		}
	}
}
