package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.SyncTimeoutTask;
import com.ixrara.ixnovia.model.PagedItem;

/**
 * 礼品兑换超时。
 *
 */
class ExchangeGiftCodeTimeoutTask3 extends SyncTimeoutTask {
	final YunnanBizChecker manager;
	final String giftName;
	final String giftCode;
	final PagedItem giftRecord;

	ExchangeGiftCodeTimeoutTask3(YunnanBizChecker manager, int type,
			String giftName, String giftCode, PagedItem giftRecord) {
		super(manager, type);
		this.manager = manager;
		this.giftName = giftName;
		this.giftCode = giftCode;
		this.giftRecord = giftRecord;
	}

	@Override
	public void run() {
		long expectedToken = manager.checkStartTimes.get(checkType, -1L);
		// The token must be present and equal to this task's. The name and code passed in, not the
		// record's fields, are the keys removed here.
		if (expectedToken != -1L && expectedToken == this.expectedToken) {
			manager.notifyCallbacks(checkType, "兑换积分礼品超时,积分礼品："
					+ giftName + " 兑换超时，请您稍后再试!");
			manager.checkStartTimes.remove(checkType);
			manager.pendingPayloads.remove(checkType);
			manager.exchangeTimes.remove(giftName);
			manager.exchangeSenderKeys.remove(giftCode);
			manager.exchangeItems.remove(giftRecord);
			
			// 更新处理状态
			manager.dataStore.updateExchangeStatus(giftRecord.getRecordId(), -2);
		}
	}

}
