/*
 * Handles a gift-exchange timeout for CheckSmsAhImpl: on a matching token it notifies callbacks,
 * clears the pending state and sets the record status to -2.
 */
package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.SyncTimeoutTask;
import com.ixrara.ixnovia.model.PagedItem;

//兑换积分超时任务(根据礼品信息)
class ExchangeGiftTimeoutWithPackageTask extends SyncTimeoutTask {
	/** 上层业务类 */
    final CheckSmsAhImpl manager55;
	/** 礼品信息 */
	final PagedItem gift;
	
	ExchangeGiftTimeoutWithPackageTask(CheckSmsAhImpl mgr, int id, PagedItem info) {
		super(mgr, id);
		gift = info;
		manager55 = mgr;
	}
	
	@Override
	public void run() {
		long token = (Long) manager55.checkStartTimes.get(checkType, -1l);
		if (token != -1l && token == expectedToken) {
			manager55.notifyCallbacks(checkType, "兑换积分礼品超时," +
					"积分礼品：" + gift.getName() + " 兑换超时，请您稍后再试!");
			manager55.checkStartTimes.remove(checkType);
			manager55.pendingPayloads.remove(checkType);
			manager55.exchangeTimes.remove(gift.getName());
			// The sender map is keyed by the gift's SMS number, so the entry added for that sender
			// is released here.
			manager55.exchangeSenders.remove(gift.getSmsNumber());
			manager55.exchangeTasks.remove(gift);
			manager55.dataStore.updateExchangeStatus(gift.getRecordId(), -2);
		}
	}
}
