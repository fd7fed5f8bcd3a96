package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.SyncTimeoutTask;
import com.ixrara.ixnovia.model.PagedItem;

class GiftExchangeTimeoutAh extends SyncTimeoutTask {

	final CheckSmsAhImpl manager;
	final String giftId;
	final String exchangeCode;
	final PagedItem gift;
	
	GiftExchangeTimeoutAh(CheckSmsAhImpl manager,int checkType,String giftId,String exchangeCode,PagedItem gift) {
		super(manager, checkType);
		this.manager = manager;
		this.giftId = giftId;
		this.exchangeCode = exchangeCode;
		this.gift = gift;
	}

	@Override
	public void run() {
		Long expectedToken = manager.checkStartTimes.get(checkType, -1l);
		// Acts only while the token stored for checkType still matches. -1 means nothing is
		// pending.
		if(expectedToken!=-1 && expectedToken==this.expectedToken){
			manager.notifyCallbacks(checkType, "兑换积分礼品超时," + "积分礼品："+giftId+" 兑换超时，请您稍后再试!");
			manager.checkStartTimes.remove(checkType);
			manager.pendingPayloads.remove(checkType);
			// Removal uses giftId and exchangeCode, so these must be the same keys used when the
			// exchange began.
			manager.exchangeTimes.remove(giftId);
			manager.exchangeSenders.remove(exchangeCode);
			manager.exchangeTasks.remove(gift);
			manager.dataStore.updateExchangeStatus(gift.getRecordId(), -2);
		}
	}

}
