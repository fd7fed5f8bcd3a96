package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.SyncTimeoutTask;
import com.ixrara.ixnovia.model.PagedItem;

//积分兑换超时任务（兑换短信发往礼品的号码）
class ExchangeTimeoutTask2 extends SyncTimeoutTask {
	/** 上层业务类 */
	final HunanBusinessChecker manager;
	/** 礼品名称 */
	final String giftName;
	/** 兑换短信的号码 */
	final String number;
	/** 兑换任务 */
	final PagedItem gift;

	ExchangeTimeoutTask2(HunanBusinessChecker mgr, int id, String name, String dest, PagedItem item) {
		super(mgr, id);
		manager = mgr;
		giftName = name;
		number = dest;
		gift = item;
	}

	@Override
	public void run() {
		// Acts only while the check still holds this task's token; -1 means no running check.
		long token = manager.checkStartTimes.get(checkType, -1L);
		if (token != -1L && token == expectedToken) {
			manager.notifyCallbacks(checkType, "兑换积分礼品超时,积分礼品：" + giftName + " 兑换超时，请您稍后再试!");
			manager.checkStartTimes.remove(checkType);
			manager.pendingPayloads.remove(checkType);
			manager.exchangeTimes.remove(giftName);
			manager.exchangeNameTimes.remove(number);
			manager.exchangeTasks.remove(gift);
			manager.removeTask(expectedToken, -2);
			manager.dataStore.updateExchangeStatus(gift.getRecordId(), -2);
		}
	}
}
