package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.SyncTimeoutTask;
import com.ixrara.ixnovia.model.PagedItem;

/**
 * Timeout for a gift exchange identified by the record itself. The name and text keys are read
 * from that record.
 */
class ExchangeGiftTimeoutTask11 extends SyncTimeoutTask {
	final YunnanBizChecker manager;
	final PagedItem giftRecord;

	ExchangeGiftTimeoutTask11(YunnanBizChecker manager, int type, PagedItem giftRecord) {
		super(manager, type);
		this.manager = manager;
		this.giftRecord = giftRecord;
	}

	@Override
	public void run() {
		long expectedToken = manager.checkStartTimes.get(checkType, -1L);
		// Runs only when the stored token for this type is present and equals this task's.
		// Otherwise the timeout is ignored.
		if (expectedToken != -1L && expectedToken == this.expectedToken) {
			manager.notifyCallbacks(checkType, "兑换积分礼品超时,积分礼品："
					+ giftRecord.getName() + " 兑换超时，请您稍后再试!");
			manager.checkStartTimes.remove(checkType);
			manager.pendingPayloads.remove(checkType);
			manager.exchangeTimes.remove(giftRecord.getName());
			manager.exchangeSenderKeys.remove(giftRecord.getSmsNumber());
			manager.exchangeItems.remove(giftRecord);
			
			// 更新处理状态
			manager.dataStore.updateExchangeStatus(giftRecord.getRecordId(), -2);
		}
	}

}
