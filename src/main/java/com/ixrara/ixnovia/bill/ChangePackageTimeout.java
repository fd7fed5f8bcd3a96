/*
 * Checker-agnostic package-change timeout that works on any BaseSmsChecker. When its token still
 * matches the check type's start time, it notifies the callbacks and clears that type's start time
 * and payload. It hands the remaining cleanup to the checker's dropRequest and marks the record
 * with status -2.
 */
package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.BaseSmsChecker;
import com.ixrara.ixnovia.data.SyncTimeoutTask;
import com.ixrara.ixnovia.model.RecordInfo;

class ChangePackageTimeout extends SyncTimeoutTask {

	final BaseSmsChecker controller;
	final RecordInfo pkg;

	ChangePackageTimeout(BaseSmsChecker controller, int type, RecordInfo pkg) {
		super(controller, type);
		this.controller = controller;
		this.pkg = pkg;
	}

	@Override
	public void run() {
		// only act if this timeout is still the latest one registered for the type
		Long token = (Long) controller.checkStartTimes.get(this.checkType, Long.valueOf(-1));
		// With no stored start time the lookup returns -1 and nothing is done.
		if (token.longValue() != -1 && token.longValue() == this.expectedToken) {
			controller.notifyCallbacks(this.checkType, "更换资费套餐超时,更换资费套餐：" + this.pkg.getTitle() + " 超时，请您稍后再试!");
			controller.checkStartTimes.remove(this.checkType);
			controller.pendingPayloads.remove(this.checkType);
			// The title is the key, no text is passed, and the package itself is given for removal
			// by the checker.
			controller.dropRequest(this.checkType, this.pkg.getTitle(), null, this.pkg);
			controller.dataStore.updatePackageChangeStatus(this.pkg.getRecordId(), -2);
		}

	}
}
