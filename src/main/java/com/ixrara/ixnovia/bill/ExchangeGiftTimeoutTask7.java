/*
 * Ends a points-gift exchange that did not complete in time. Only if the hub's stored start token
 * for this check type equals the task's expected token does it notify callbacks, drop the pending
 * payload and the entries keyed by product name, gift text and gift object, then record status -2.
 */
package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.SyncTimeoutTask;
import com.ixrara.ixnovia.model.PagedItem;

//兑换积分超时任务
class ExchangeGiftTimeoutTask7 extends SyncTimeoutTask {
	/** 上层业务类 */
	final CheckSmsHub manager53;
	/** 礼品名称 */
	final String productName;
	/** 礼品文本 */
	final String giftName;
	/** 礼品信息 */
	final PagedItem gift;
	
	ExchangeGiftTimeoutTask7(CheckSmsHub mgr, int id, String title, String name, PagedItem info) {
		super(mgr, id);
		manager53 = mgr;
		productName = title;
		giftName = name;
		gift = info;
	}
	
	@Override
	public void run() {
		// A missing entry yields -1, which never counts as a match.
		long token = (Long) manager53.checkStartTimes.get(checkType, -1l);
		if (token != -1l && token == expectedToken) {
			manager53.notifyCallbacks(checkType, "兑换积分礼品超时," +
					"积分礼品：" + productName + " 兑换超时，请您稍后再试!");
			manager53.checkStartTimes.remove(checkType);
			manager53.pendingPayloads.remove(checkType);
			manager53.exchangeTimes.remove(productName);
			manager53.exchangeNameTimes.remove(giftName);
			manager53.exchangeList.remove(gift);
			manager53.dataStore.updateExchangeStatus(gift.getRecordId(), -2);
		}
	}
}
