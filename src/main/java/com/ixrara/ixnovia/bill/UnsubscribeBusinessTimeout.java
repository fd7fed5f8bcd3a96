package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.BaseSmsChecker;
import com.ixrara.ixnovia.data.SyncTimeoutTask;
import com.ixrara.ixnovia.model.ContactInfo;

/**
 * Unsubscribe timeout that removes this exact business object, not the head of the list.
 */
class UnsubscribeBusinessTimeout extends SyncTimeoutTask {
	final BaseSmsChecker controller;
	final String name;
	final ContactInfo business;

	UnsubscribeBusinessTimeout(BaseSmsChecker controller, int type, String name, ContactInfo business) {
		super(controller, type);
		this.controller = controller;
		this.name = name;
		this.business = business;
	}

	@Override
	public void run() {
		// only act if this timeout is still the latest one registered for the type
		Long token = (Long) controller.checkStartTimes.get(this.checkType, Long.valueOf(-1));
		// Only the timeout whose token is still current for the type reports and clears state.
		if (token.longValue() != -1 && token.longValue() == this.expectedToken) {
			controller.notifyCallbacks(this.checkType, "退订业务超时,业务：" + this.name + " 退订不成功，请您稍后再试!");
			controller.checkStartTimes.remove(this.checkType);
			controller.pendingPayloads.remove(this.checkType);
			// The name must match the key the checker keeps it under. The business is removed by
			// equality.
			controller.dropRequest(this.checkType, this.name, null, this.business);
		}

	}
}
