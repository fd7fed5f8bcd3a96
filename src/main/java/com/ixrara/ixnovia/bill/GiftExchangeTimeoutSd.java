package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.SyncTimeoutTask;
import com.ixrara.ixnovia.model.PagedItem;

class GiftExchangeTimeoutSd extends SyncTimeoutTask {

	final CheckSmsSdImpl manager;
	final String giftId;
	final String exchangeCode;
	final PagedItem gift;
	
	GiftExchangeTimeoutSd(CheckSmsSdImpl manager,int checkType,String giftId,String exchangeCode,PagedItem gift) {
		super(manager, checkType);
		this.manager = manager;
		this.giftId = giftId;
		this.exchangeCode = exchangeCode;
		this.gift = gift;
	}

	@Override
	public void run() {
		Long expectedToken = manager.checkStartTimes.get(checkType, -1l);
		// -1 means no token is stored for checkType, so an outdated timeout is skipped.
		if(expectedToken!=-1 && expectedToken==this.expectedToken){
			manager.notifyCallbacks(checkType, "兑换积分礼品超时," + "积分礼品："+giftId+" 兑换超时，请您稍后再试!");
			manager.checkStartTimes.remove(checkType);
			manager.pendingPayloads.remove(checkType);
			// Keys are giftId and exchangeCode, not the gift's name and text.
			manager.exchangeTimes.remove(giftId);
			manager.exchangeNumbers.remove(exchangeCode);
			manager.exchangeTasks.remove(gift);
			manager.dataStore.updateExchangeStatus(gift.getRecordId(), -2);
		}
	}

}
