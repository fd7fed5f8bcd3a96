package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.BaseSmsChecker;
import com.ixrara.ixnovia.data.SyncTimeoutTask;

/**
 * Unsubscribe timeout identified only by name.
 */
class UnsubscribeTimeout extends SyncTimeoutTask {

	final BaseSmsChecker controller;
	final String name;

	UnsubscribeTimeout(BaseSmsChecker controller, int type, String name) {
		super(controller, type);
		this.controller = controller;
		this.name = name;
	}

	@Override
	public void run() {
		// only act if this timeout is still the latest one registered for the type
		Long token = (Long) controller.checkStartTimes.get(this.checkType, Long.valueOf(-1));
		// A -1 token means nothing is registered for the type, and a different token means a newer
		// timeout owns it.
		if (token.longValue() != -1 && token.longValue() == this.expectedToken) {
			controller.notifyCallbacks(this.checkType, "退订业务超时,业务：" + this.name + " 退订不成功，请您稍后再试!");
			controller.checkStartTimes.remove(this.checkType);
			controller.pendingPayloads.remove(this.checkType);
			// The checker drops the name and the first business of its cancel list.
			controller.dropRequest(this.checkType, this.name, null, null);

		}

	}
}
