package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.SyncTimeoutTask;

/**
 * 退订业务超时。
 *
 */
class CancelBusinessTimeoutTask3 extends SyncTimeoutTask {
	final YunnanBizChecker manager;
	final String bizName;

	CancelBusinessTimeoutTask3(YunnanBizChecker manager, int type,
			String bizName) {
		super(manager, type);
		this.manager = manager;
		this.bizName = bizName;
	}

	@Override
	public void run() {
		long expectedToken = manager.checkStartTimes.get(checkType, -1L);
		// A missing (-1) or different token leaves every map and list in place.
		if (expectedToken != -1L && expectedToken == this.expectedToken) {
			manager.notifyCallbacks(checkType, "退订业务超时,业务："
					+ bizName + " 退订不成功，请您稍后再试!");
			manager.checkStartTimes.remove(checkType);
			manager.pendingPayloads.remove(checkType);
			manager.unsubscribeCheckTimes.remove(bizName);
			// Drops the first entry. The size check keeps remove(0) from failing on an empty list.
			if (manager.unsubscribeBizs.size() > 0) {
				manager.unsubscribeBizs.remove(0);
			}
		}
	}

}
