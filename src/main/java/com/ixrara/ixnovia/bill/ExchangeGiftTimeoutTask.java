package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.SyncTimeoutTask;
import com.ixrara.ixnovia.model.PagedItem;

/**
 * 积分兑换礼品超时任务
 * @see FujianSmsChecker
 *
 */
class ExchangeGiftTimeoutTask extends SyncTimeoutTask {
	ExchangeGiftTimeoutTask(final FujianSmsChecker owner, final int trackId, final PagedItem gift) {
		super(owner, trackId);
		this.owner = owner;
		this.gift = gift;
	}

	@Override
	public void run() {
		long startTime = owner.checkStartTimes.get(
				checkType, -1L);

		// Acts only while the recorded start for this check type still equals this task's token;
		// otherwise the timeout is ignored.
		if (startTime != -1 && startTime == expectedToken) {
			owner.notifyCallbacks(checkType,
					"兑换积分礼品超时,"
							+ "积分礼品：" + gift.getName()
							+ " 兑换超时，请您稍后再试!");
			owner.checkStartTimes.remove(checkType);
			owner.pendingPayloads.remove(checkType);
			// Times are keyed by gift name, texts by gift text, tasks by the gift object.
			owner.exchangeTimes.remove(gift.getName());
			owner.exchangeTexts.remove(gift.getSmsNumber());
			owner.exchangeTasks.remove(gift);
			owner.dataStore.updateExchangeStatus(gift.getRecordId(),
					-2);
		}
	}
	
	private FujianSmsChecker owner;
	private PagedItem gift;
}
