/*
 * Timeout for one GzTrafficSmsChecker package change, bound to a check type and to the token
 * captured at scheduling. When it fires and its token is still current, it sends the timeout text
 * to the type's callbacks. It then clears the type's start time and payload, removes the change
 * from the name-keyed times and from the queue, and stores status -2 on the record.
 */
package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.SyncTimeoutTask;
import com.ixrara.ixnovia.model.RecordInfo;

class ChangePackageNameTimeout extends SyncTimeoutTask {

	final GzTrafficSmsChecker controller;
	final String name;
	final RecordInfo pkg;

	ChangePackageNameTimeout(GzTrafficSmsChecker controller, int type, String name, RecordInfo pkg) {
		super(controller, type);
		this.controller = controller;
		this.name = name;
		this.pkg = pkg;
	}

	@Override
	public void run() {
		// only act if this timeout is still the latest one registered for the type
		Long token = (Long) controller.checkStartTimes.get(this.checkType, Long.valueOf(-1));
		// The -1 default covers a type with no stored start time, so a cleared or finished check
		// never matches.
		if (token.longValue() != -1 && token.longValue() == this.expectedToken) {
			controller.notifyCallbacks(this.checkType, "更换资费套餐超时,更换资费套餐：" + this.name + " 超时，请您稍后再试!");
			controller.checkStartTimes.remove(this.checkType);
			controller.pendingPayloads.remove(this.checkType);
			// Keyed by the name given at construction, which need not equal the package title.
			controller.packageChangeTimes.remove(this.name);
			controller.packageChangeQueue.remove(this.pkg);
			controller.dataStore.updatePackageChangeStatus(this.pkg.getRecordId(), (-2));
		}

	}
}
