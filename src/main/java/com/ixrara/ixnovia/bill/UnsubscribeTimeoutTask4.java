/*
 * Times out an unsubscribe known only by name; on a matching token it notifies callbacks, clears
 * the check state and the name entry, and drops the head of the unsubscribe list.
 */
package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.SyncTimeoutTask;

//只有业务名称的退订超时任务
class UnsubscribeTimeoutTask4 extends SyncTimeoutTask {
	/** 上层业务类 */
	final CheckSmsHub manager51;
	/** 业务名称 */
	final String businessName;
	
	UnsubscribeTimeoutTask4(CheckSmsHub mgr, int id, String name) {
		super(mgr, id);
		manager51 = mgr;
		businessName = name;
	}
	
	@Override
	public void run() {
		long token = (Long) manager51.checkStartTimes.get(checkType, -1l);
		if (token != -1l && token == expectedToken) {
			manager51.notifyCallbacks(checkType, "退订业务超时," +
					"业务：" + businessName + " 退订不成功，请您稍后再试!");
			manager51.checkStartTimes.remove(checkType);
			manager51.pendingPayloads.remove(checkType);
			manager51.unsubscribeTimes.remove(businessName);
			// With no business object to match, the first queued entry is removed; the size check
			// avoids an IndexOutOfBoundsException on an empty list.
			if (manager51.unsubscribeList.size() > 0) {
				manager51.unsubscribeList.remove(0);
			}
		}
	}
}
