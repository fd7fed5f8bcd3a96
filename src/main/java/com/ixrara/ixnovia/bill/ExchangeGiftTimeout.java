package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.BaseSmsChecker;
import com.ixrara.ixnovia.data.SyncTimeoutTask;
import com.ixrara.ixnovia.model.PagedItem;

/**
 * Gift-exchange timeout whose id and text are passed in separately rather than read from the gift.
 */
class ExchangeGiftTimeout extends SyncTimeoutTask {
	final BaseSmsChecker controller;
	final String id;
	final String text;
	final PagedItem gift;

	ExchangeGiftTimeout(BaseSmsChecker controller, int type, String id, String text, PagedItem gift) {
		super(controller, type);
		this.controller = controller;
		this.id = id;
		this.text = text;
		this.gift = gift;
	}
	
	/** A gift whose name and number are the id and text. */
	ExchangeGiftTimeout(BaseSmsChecker controller, int type, PagedItem gift) {
		this(controller, type, gift.getName(), gift.getSmsNumber(), gift);
	}

	@Override
	public void run() {
		// only act if this timeout is still the latest one registered for the type
		Long token = (Long) controller.checkStartTimes.get(this.checkType, Long.valueOf(-1));
		// -1 is the default for an absent token, so a cleared or superseded timeout does nothing.
		if (token.longValue() != -1 && token.longValue() == this.expectedToken) {
			controller.notifyCallbacks(this.checkType, "兑换积分礼品超时,积分礼品：" + this.id + " 兑换超时，请您稍后再试!");
			controller.checkStartTimes.remove(this.checkType);
			controller.pendingPayloads.remove(this.checkType);
			// The id, text and item each leave their own collection and must match the keys added
			// when the exchange began.
			controller.dropRequest(this.checkType, this.id, this.text, this.gift);
			controller.dataStore.updateExchangeStatus(this.gift.getRecordId(), -2);
		}
	}
}
