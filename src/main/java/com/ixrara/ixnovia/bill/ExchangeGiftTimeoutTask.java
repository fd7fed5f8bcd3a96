/*
 * Timeout for a points gift exchange that works with any BaseSmsChecker. It does nothing unless
 * the owner still records this task's token as the start time of its check type. Then it reports
 * the timeout by name, clears the start time and payload, has the owner drop the request, and sets
 * the stored exchange record to -2.
 */
package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.BaseSmsChecker;
import com.ixrara.ixnovia.data.SyncTimeoutTask;
import com.ixrara.ixnovia.model.PagedItem;

/**
 * 积分兑换礼品超时任务
 * @see FujianSmsChecker
 *
 */
class ExchangeGiftTimeoutTask extends SyncTimeoutTask {
	/**
	 * Reads the name and the SMS number from the gift, for callers that keep the request under the
	 * gift's own values.
	 */
	ExchangeGiftTimeoutTask(final BaseSmsChecker owner, final int trackId, final PagedItem gift) {
		super(owner, trackId);
		this.owner = owner;
		this.gift = gift;
		this.name = gift.getName();
		this.text = gift.getSmsNumber();
	}

	/** The gift's name and the number its code goes to, as the exchange request keeps them. */
	ExchangeGiftTimeoutTask(BaseSmsChecker owner, int trackId, String name, String text, PagedItem gift) {
		super(owner, trackId);
		this.owner = owner;
		this.gift = gift;
		this.name = name;
		this.text = text;
	}

	@Override
	public void run() {
		long startTime = owner.checkStartTimes.get(
				checkType, -1L);

		// -1 marks an absent start time, and a different value means another exchange of this type
		// has started since.
		if (startTime != -1 && startTime == expectedToken) {
			owner.notifyCallbacks(checkType,
					"兑换积分礼品超时,"
							+ "积分礼品：" + name
							+ " 兑换超时，请您稍后再试!");
			owner.checkStartTimes.remove(checkType);
			owner.pendingPayloads.remove(checkType);
			// Cleanup of the request maps is left to the owner's dropRequest, keyed by check type,
			// name and SMS number.
			owner.dropRequest(checkType, name, text, gift);
			owner.dataStore.updateExchangeStatus(gift.getRecordId(),
					-2);
		}
	}
	
	private BaseSmsChecker owner;
	private PagedItem gift;
	private String name;
	private String text;
}
