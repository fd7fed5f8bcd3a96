package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.SyncTimeoutTask;
import com.ixrara.ixnovia.model.ContactInfo;

/**
 * 退订业务超时。
 *
 */
class CancelBusinessRecordTimeoutTask2 extends SyncTimeoutTask {
	final YunnanBizChecker manager;
	final String bizName;
	final ContactInfo bizRecord;

	CancelBusinessRecordTimeoutTask2(YunnanBizChecker manager, int type,
			String bizName, ContactInfo bizRecord) {
		super(manager, type);
		this.manager = manager;
		this.bizName = bizName;
		this.bizRecord = bizRecord;
	}

	@Override
	public void run() {
		long expectedToken = manager.checkStartTimes.get(checkType, -1L);
		// Acts only on a present, matching token. Unlike the name-only timeout, this removes the
		// given record rather than the first list entry.
		if (expectedToken != -1L && expectedToken == this.expectedToken) {
			manager.notifyCallbacks(checkType, "退订业务超时,业务："
					+ bizName + " 退订不成功，请您稍后再试!");
			manager.checkStartTimes.remove(checkType);
			manager.pendingPayloads.remove(checkType);
			manager.unsubscribeStartTimes.remove(bizName);
			manager.unsubscribeBizs.remove(bizRecord);
		}
	}

}
