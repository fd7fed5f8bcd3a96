package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.BaseSmsChecker;
import com.ixrara.ixnovia.data.SyncTimeoutTask;
import com.ixrara.ixnovia.model.PagedItem;

/**
 * Gift-exchange timeout of the confirming reply ("是"). It acts only while its token is still registered for
 * checkType.
 */
class ExchangeConfirmTimeoutTask extends SyncTimeoutTask {
    final PagedItem gift;
    final BaseSmsChecker manager;

    ExchangeConfirmTimeoutTask(BaseSmsChecker checkSmsHub, int i, PagedItem pagedItem) {
        super(checkSmsHub, i);
        this.manager = checkSmsHub;
        this.gift = pagedItem;
    }

    @Override
    public void run() {
        // Reads -1 when no token is stored for checkType, and the check below then does nothing.
        long currentToken = ((Long) this.manager.checkStartTimes.get(this.checkType, Long.valueOf(-1L))).longValue();
        // only act if no newer request replaced this one
        if (currentToken != -1 && currentToken == this.expectedToken) {
            this.manager.notifyCallbacks(this.checkType, "兑换积分礼品超时,积分礼品：" + this.gift.getName() + " 兑换超时，请您稍后再试!");
            // Removing the token stops this timeout from acting twice. The gift is stored with
            // state -2.
            this.manager.checkStartTimes.remove(this.checkType);
            this.manager.pendingPayloads.remove(this.checkType);
            this.manager.dropRequest(this.checkType, this.gift.getName(), this.gift.getSmsNumber(), this.gift);
            this.manager.dataStore.updateExchangeStatus(this.gift.getRecordId(), -2);
        }
    }
}
