package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.SyncTimeoutTask;
import com.ixrara.ixnovia.model.ContactInfo;

/**
 * 退订业务超时: the list of businesses in use, asked for before a cancel, did not come.
 */
class BusinessUnsubscribeRecordTimeout extends SyncTimeoutTask {
	final JilinSmsChecker manager;
	final String businessName;
	final ContactInfo business;

	BusinessUnsubscribeRecordTimeout(JilinSmsChecker manager, int type, String businessName, ContactInfo business) {
		super(manager, type);
		this.manager = manager;
		this.businessName = businessName;
		this.business = business;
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
			manager.cancelTasks.remove(business);
			manager.removeTask(expectedToken, -2);
		}
	}
}
