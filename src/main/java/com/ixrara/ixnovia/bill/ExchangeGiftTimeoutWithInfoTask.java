/*
 * Handles a gift-exchange timeout for the Hunan checker and takes every key from the gift itself:
 * its name for the exchange time map and its SMS number for the name-time map.
 */
package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.SyncTimeoutTask;
import com.ixrara.ixnovia.model.PagedItem;

//兑换积分超时任务(根据礼品信息)
class ExchangeGiftTimeoutWithInfoTask extends SyncTimeoutTask {
	/** 上层业务类 */
	final HunanBusinessChecker manager57;
	/** 礼品信息 */
	final PagedItem gift;
	
	ExchangeGiftTimeoutWithInfoTask(HunanBusinessChecker mgr, int id, PagedItem info) {
		super(mgr, id);
		manager57 = mgr;
		gift = info;
	}
	
	@Override
	public void run() {
		long token = (Long) manager57.checkStartTimes.get(checkType, -1l);
		if (token != -1l && token == expectedToken) {
			manager57.notifyCallbacks(checkType, "兑换积分礼品超时," +
					"积分礼品：" + gift.getName() + " 兑换超时，请您稍后再试!");
			manager57.checkStartTimes.remove(checkType);
			manager57.pendingPayloads.remove(checkType);
			manager57.exchangeTimes.remove(gift.getName());
			manager57.exchangeNameTimes.remove(gift.getSmsNumber());
			manager57.exchangeTasks.remove(gift);
			// Status -2 is written to the gift's record only after the in-memory state is cleared,
			// and only for a matching token.
			manager57.dataStore.updateExchangeStatus(gift.getRecordId(), -2);
		}
	}
}
