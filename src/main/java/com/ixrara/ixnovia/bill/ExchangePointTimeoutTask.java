/*
 * Gift-exchange timeout on HnSmsChecker whose keys are passed in rather than read from the item.
 * productName appears in the message and is removed from exchangeTimes, and pointName is removed
 * from exchangeKeyTimes. The item is dropped from exchangeTasks and its record is set to status
 * -2, but only while the token is still current.
 */
package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.SyncTimeoutTask;
import com.ixrara.ixnovia.model.PagedItem;

class ExchangePointTimeoutTask extends SyncTimeoutTask {
    final String pointName;
    final String productName;
    final PagedItem product;
    final HnSmsChecker manager;

    ExchangePointTimeoutTask(HnSmsChecker hnSmsChecker, int i, String str, String str2, PagedItem pagedItem) {
        super(hnSmsChecker, i);
        this.manager = hnSmsChecker;
        this.productName = str;
        this.pointName = str2;
        this.product = pagedItem;
    }

    @Override
    public void run() {
        // The -1 default for an absent token is rejected, so an exchange cleared earlier is left
        // untouched.
        long currentToken = ((Long) this.manager.checkStartTimes.get(this.checkType, Long.valueOf(-1L))).longValue();
        // only act if no newer request replaced this one
        if (currentToken != -1 && currentToken == this.expectedToken) {
            this.manager.notifyCallbacks(this.checkType, "兑换积分礼品超时,积分礼品：" + this.productName + " 兑换超时，请您稍后再试!");
            this.manager.checkStartTimes.remove(this.checkType);
            this.manager.pendingPayloads.remove(this.checkType);
            this.manager.exchangeTimes.remove(this.productName);
            this.manager.exchangeKeyTimes.remove(this.pointName);
            this.manager.exchangeTasks.remove(this.product);
            this.manager.dataStore.updateExchangeStatus(this.product.getRecordId(), -2);
        }
    }
}
