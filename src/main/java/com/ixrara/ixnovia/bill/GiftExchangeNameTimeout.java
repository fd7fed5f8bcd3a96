package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.SyncTimeoutTask;
import com.ixrara.ixnovia.model.PagedItem;

/**
 * 兑换积分礼品超时: the exchange got no reply in time; its record is marked -2.
 */
class GiftExchangeNameTimeout extends SyncTimeoutTask {
	final JilinSmsChecker manager;
	final String giftName;
	final String number;
	final PagedItem gift;

	GiftExchangeNameTimeout(JilinSmsChecker manager, int type, String giftName, String number, PagedItem gift) {
		super(manager, type);
		this.manager = manager;
		this.giftName = giftName;
		this.number = number;
		this.gift = gift;
	}

	/** A gift whose name and number are those it carries. */
	GiftExchangeNameTimeout(JilinSmsChecker manager, int type, PagedItem gift) {
		this(manager, type, gift.getName(), gift.getSmsNumber(), gift);
	}

	@Override
	public void run() {
		// Acts only while this request is still the pending one of its type.
		long token = manager.checkStartTimes.get(checkType, -1L);
		if (token != -1L && token == expectedToken) {
			manager.notifyCallbacks(checkType, "兑换积分礼品超时,积分礼品：" + giftName + " 兑换超时，请您稍后再试!");
			manager.checkStartTimes.remove(checkType);
			manager.pendingPayloads.remove(checkType);
			manager.exchangeCodeTimes.remove(giftName);
			manager.exchangeTargetTimes.remove(number);
			manager.exchangeTasks.remove(gift);
			manager.removeTask(expectedToken, -2);
			manager.dataStore.updateExchangeStatus(gift.getRecordId(), -2);
		}
	}
}
