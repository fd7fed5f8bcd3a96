/*
 * Hunan version of the name-only unsubscribe timeout: a matching token triggers a callback
 * message, removes the check, payload and confirm-time entries and, if any remain, the first
 * queued unsubscribe task.
 */
package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.SyncTimeoutTask;

//含业务名称的退订超时任务
class UnsubscribeTimeoutWithNameTask extends SyncTimeoutTask {
	/** 上层业务类 */
	final HunanBusinessChecker manager60;
	/** 要退订的业务名称 */
	final String businessName;
	
	UnsubscribeTimeoutWithNameTask(HunanBusinessChecker mgr, int id, String name) {
		super(mgr, id);
		manager60 = mgr;
		businessName = name;
	}
	
	@Override
	public void run() {
		long token = (Long) manager60.checkStartTimes.get(checkType, -1l);
		if (token != -1l && token == expectedToken) {
			manager60.notifyCallbacks(checkType, "退订业务超时," +
					"业务：" + businessName + " 退订不成功，请您稍后再试!");
			manager60.checkStartTimes.remove(checkType);
			manager60.pendingPayloads.remove(checkType);
			manager60.unsubscribeConfirmTimes.remove(businessName);
			// The size check is needed because remove(0) on an empty list throws.
			if (manager60.unsubscribeTasks.size() > 0) {
				manager60.unsubscribeTasks.remove(0);
			}
		}
	}
}
