package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.SyncTimeoutTask;
import com.ixrara.ixnovia.model.PagedItem;

/**
 * 礼品兑换超时。
 */
class ExchangeGiftRecordTimeoutTask2 extends SyncTimeoutTask {
	/**
	 * Same cleanup as the other gift timeouts, but for CheckSmsZjImpl, whose maps are
	 * exchangeStartTimes and exchangeTasks.
	 */
	final CheckSmsZjImpl manager;
	final PagedItem giftRecord;

	ExchangeGiftRecordTimeoutTask2(CheckSmsZjImpl manager, int type,
			PagedItem giftRecord) {
		super(manager, type);
		this.manager = manager;
		this.giftRecord = giftRecord;
	}

	@Override
	public void run() {
		long expectedToken = manager.checkStartTimes.get(checkType, -1L);
		// Only a present token equal to this task's triggers cleanup. A stale timeout changes
		// nothing.
		if (expectedToken != -1L && expectedToken == this.expectedToken) {
			manager.notifyCallbacks(checkType, "兑换积分礼品超时,积分礼品："
					+ giftRecord.getName() + " 兑换超时，请您稍后再试!");
			manager.checkStartTimes.remove(checkType);
			manager.pendingPayloads.remove(checkType);
			manager.exchangeTimes.remove(giftRecord.getName());
			manager.exchangeNumbers.remove(giftRecord.getSmsNumber());
			manager.exchangeTasks.remove(giftRecord);
			
			// 更新处理状态
			manager.dataStore.updateExchangeStatus(giftRecord.getRecordId(), -2);
		}
	}

}
