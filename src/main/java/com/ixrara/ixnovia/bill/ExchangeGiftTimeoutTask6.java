/*
 * Gift-exchange timeout on HnSmsChecker. While its token is still registered for checkType, it
 * tells listeners the exchange timed out and clears the token and payload. The gift's name is
 * dropped from exchangeTimes and its SMS number from exchangeKeyTimes. The gift leaves
 * exchangeTasks and its record is set to status -2.
 */
package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.SyncTimeoutTask;
import com.ixrara.ixnovia.model.PagedItem;

class ExchangeGiftTimeoutTask6 extends SyncTimeoutTask {
    final PagedItem gift;
    final HnSmsChecker manager;

    ExchangeGiftTimeoutTask6(HnSmsChecker hnSmsChecker, int i, PagedItem pagedItem) {
        super(hnSmsChecker, i);
        this.manager = hnSmsChecker;
        this.gift = pagedItem;
    }

    @Override
    public void run() {
        // A missing entry yields -1, so an exchange already finished or cleared does nothing here.
        long currentToken = ((Long) this.manager.checkStartTimes.get(this.checkType, Long.valueOf(-1))).longValue();
        // only act if no newer request replaced this one
        if (currentToken != -1 && currentToken == this.expectedToken) {
            this.manager.notifyCallbacks(this.checkType, "兑换积分礼品超时,积分礼品：" + this.gift.getName() + " 兑换超时，请您稍后再试!");
            this.manager.checkStartTimes.remove(this.checkType);
            this.manager.pendingPayloads.remove(this.checkType);
            this.manager.exchangeTimes.remove(this.gift.getName());
            this.manager.exchangeKeyTimes.remove(this.gift.getSmsNumber());
            this.manager.exchangeTasks.remove(this.gift);
            this.manager.dataStore.updateExchangeStatus(this.gift.getRecordId(), -2);
        }
    }
}
