/*
 * Timeout for a points gift exchange made through FujianSmsChecker. It acts only while the check
 * type's start time still equals this task's token. Then it reports the timeout by gift name,
 * clears the start time and payload, removes the name, detail id and gift from the owner's
 * exchange maps, and sets the stored record to -2.
 */
package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.SyncTimeoutTask;
import com.ixrara.ixnovia.model.PagedItem;

/**
 * 礼品兑换超时任务
 * @see FujianSmsChecker
 *
 */
class ExchangeGiftDetailTimeoutTask extends SyncTimeoutTask {
	ExchangeGiftDetailTimeoutTask(final FujianSmsChecker owner, final int trackId,
			final String name,
			final String detailId,
			final PagedItem gift) {
		super(owner, trackId);
		this.owner = owner;
		giftName = name;
		giftCode = detailId;
		this.gift = gift;
	}

	@Override
	public void run() {
		long startTime = owner.checkStartTimes.get(
				checkType, -1L);

		// A start time of -1 means no check is pending; another value means a newer exchange
		// replaced this one.
		if (startTime != -1 && startTime == expectedToken) {
			owner.notifyCallbacks(checkType,
					"兑换积分礼品超时,"
							+ "积分礼品：" + giftName
							+ " 兑换超时，请您稍后再试!");
			owner.checkStartTimes.remove(checkType);
			owner.pendingPayloads.remove(checkType);
			owner.exchangeTimes.remove(giftName);
			// The pending exchange is tracked under both the gift name and its detail id, so both
			// entries are removed.
			owner.exchangeNames.remove(giftCode);
			owner.exchangeTasks.remove(gift);
			owner.dataStore.updateExchangeStatus(gift.getRecordId(),
					-2);
		}
	}
	
	private FujianSmsChecker owner;
	private String giftName;
	private String giftCode;
	private PagedItem gift;
}
