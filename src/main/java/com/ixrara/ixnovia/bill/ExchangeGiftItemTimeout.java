/*
 * Timeout for a GzTrafficSmsChecker gift exchange, acting only while the token captured for its
 * check type still matches. It then notifies the callbacks with the gift name and clears the
 * type's start time. It removes the gift from the exchange time, sender-key and task collections
 * and stores status -2 on its record.
 */
package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.SyncTimeoutTask;
import com.ixrara.ixnovia.model.PagedItem;

class ExchangeGiftItemTimeout extends SyncTimeoutTask {
	final GzTrafficSmsChecker controller;
	final PagedItem gift;

	ExchangeGiftItemTimeout(GzTrafficSmsChecker controller, int type, PagedItem gift) {
		super(controller, type);
		this.controller = controller;
		this.gift = gift;
	}

	@Override
	public void run() {
		// only act if this timeout is still the latest one registered for the type
		Long token = (Long) controller.checkStartTimes.get(this.checkType, Long.valueOf(-1));
		// No stored start time gives -1, so an exchange that already ended is left alone.
		if (token.longValue() != -1 && token.longValue() == this.expectedToken) {
			controller.notifyCallbacks(this.checkType, "兑换积分礼品超时,积分礼品：" + this.gift.getName() + " 兑换超时，请您稍后再试!");
			controller.checkStartTimes.remove(this.checkType);
			controller.checkStartTimes.remove(this.checkType);
			controller.exchangeTimes.remove(this.gift.getName());
			// The sender keys are keyed by the gift's SMS number, while the times above use its
			// name.
			controller.exchangeSenderKeys.remove(this.gift.getSmsNumber());
			controller.exchangeTasks.remove(this.gift);
			controller.dataStore.updateExchangeStatus(this.gift.getRecordId(), (-2));
		}

	}
}
