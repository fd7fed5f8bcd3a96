package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.SyncTimeoutTask;
import com.ixrara.ixnovia.model.PagedItem;

/**
 * Runs when a gift exchange gets no reply in time. Cleanup happens only while the token for
 * checkType is still the one this task was created with.
 */
class ExchangeGiftTimeout4 extends SyncTimeoutTask {

	final CheckSmsSdImpl manager;
	final PagedItem gift;
	
	ExchangeGiftTimeout4(CheckSmsSdImpl manager,int checkType,PagedItem gift) {
		super(manager, checkType);
		this.manager = manager;
		this.gift = gift;
	}

	@Override
	public void run() {
		// only act if no newer request has replaced the one this timeout belongs to
		Long expectedToken = manager.checkStartTimes.get(checkType, -1l);
		// -1 means no token is stored for checkType, so a timeout with nothing pending does
		// nothing.
		if(expectedToken!=-1 && expectedToken==this.expectedToken){
			manager.notifyCallbacks(checkType, "兑换积分礼品超时" + ","
					+ "积分礼品：" + gift.getName() + " 兑换超时，请您稍后再试!");
			manager.checkStartTimes.remove(checkType);
			manager.pendingPayloads.remove(checkType);
			// Exchange bookkeeping is keyed by gift name and text here, not by a gift id.
			manager.exchangeTimes.remove(gift.getName());
			manager.exchangeNumbers.remove(gift.getSmsNumber());
			manager.exchangeTasks.remove(gift);
			manager.dataStore.updateExchangeStatus(gift.getRecordId(), -2);
		}
	}

}
