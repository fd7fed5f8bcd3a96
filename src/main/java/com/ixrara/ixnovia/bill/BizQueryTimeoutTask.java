package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.SyncTimeoutTask;
import com.ixrara.ixnovia.model.ContactInfo;

//退订前查询在用业务的超时任务
class BizQueryTimeoutTask extends SyncTimeoutTask {
	/** 上层业务类 */
	final HunanBusinessChecker manager;
	/** 要退订的业务名称 */
	final String businessName;
	/** 退订任务 */
	final ContactInfo business;

	BizQueryTimeoutTask(HunanBusinessChecker mgr, int id, String name, ContactInfo info) {
		super(mgr, id);
		manager = mgr;
		businessName = name;
		business = info;
	}

	@Override
	public void run() {
		// Acts only while the check still holds this task's token; -1 means no running check.
		long token = manager.checkStartTimes.get(checkType, -1L);
		if (token != -1L && token == expectedToken) {
			manager.notifyCallbacks(checkType, "退订业务超时,业务：" + businessName + " 退订不成功，请您稍后再试!");
			manager.checkStartTimes.remove(checkType);
			manager.pendingPayloads.remove(checkType);
			manager.unsubscribeTimes.remove(businessName);
			manager.unsubscribeTasks.remove(business);
			manager.removeTask(expectedToken, -2);
		}
	}
}
