/*
 * Times out an unsubscribe that carries its business object: when the stored token for the check
 * type equals the expected one, it warns callbacks and removes the exit-time entry by name and the
 * exact business from the unsubscribe list.
 */
package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.SyncTimeoutTask;
import com.ixrara.ixnovia.model.ContactInfo;

//含业务的退订超时任务
class UnsubscribeTimeoutWithBusinessTask extends SyncTimeoutTask {
	/** 上层业务类 */
	final CheckSmsHub manager52;
	/** 要退订的业务名称 */
	final String businessName;
	/** 要退定的业务信息 */
	final ContactInfo business;
	
	UnsubscribeTimeoutWithBusinessTask(CheckSmsHub mgr, int id, String name, ContactInfo info) {
		super(mgr, id);
		manager52 = mgr;
		businessName = name;
		business = info;
	}
	
	@Override
	public void run() {
		long token = (Long) manager52.checkStartTimes.get(checkType, -1l);
		if (token != -1l && token == expectedToken) {
			manager52.notifyCallbacks(checkType, "退订业务超时," +
					"业务：" + businessName + " 退订不成功，请您稍后再试!");
			manager52.checkStartTimes.remove(checkType);
			manager52.pendingPayloads.remove(checkType);
			manager52.unsubscribeExitTimes.remove(businessName);
			// Removal is by object here, unlike the name-only task, which drops the head of the
			// list.
			manager52.unsubscribeList.remove(business);
		}
	}
}
