package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.SyncTimeoutTask;
import com.ixrara.ixnovia.model.PagedItem;

class ExchangeGiftTimeoutSh extends SyncTimeoutTask {

	final ShanghaiSmsChecker manager;
	final PagedItem gift;
	
	ExchangeGiftTimeoutSh(ShanghaiSmsChecker manager,int checkType,PagedItem gift) {
		super(manager, checkType);
		this.manager = manager;
		this.gift = gift;
	}

	@Override
	public void run() {
		// -1 means no token is stored for checkType, so a timeout with nothing pending does
		// nothing.
		Long expectedToken = manager.checkStartTimes.get(checkType, -1l);
		if(expectedToken!=-1 && expectedToken==this.expectedToken){
			manager.notifyCallbacks(checkType, "兑换积分礼品超时" + ","
					+ "积分礼品：" + gift.getName() + " 兑换超时，请您稍后再试!");
			manager.checkStartTimes.remove(checkType);
			manager.pendingPayloads.remove(checkType);
			// Exchange bookkeeping is keyed by gift name and text, then the gift's page is set to
			// -2.
			manager.exchangeStartTimes.remove(gift.getName());
			manager.exchangeCodes.remove(gift.getSmsNumber());
			manager.exchangeTasks.remove(gift);
			manager.dataStore.updateExchangeStatus(gift.getRecordId(), -2);
		}
	}

}
