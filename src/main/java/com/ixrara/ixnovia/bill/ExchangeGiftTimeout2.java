package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.SyncTimeoutTask;
import com.ixrara.ixnovia.model.PagedItem;

/**
 * Gift-exchange timeout whose keys are passed in separately. The name clears exchangeTimes, the
 * code clears exchangeTexts, and only exact matches are removed.
 */
class ExchangeGiftTimeout2 extends SyncTimeoutTask{

    final LnSmsChecker checker;
    final String name;
    final String code;
    final PagedItem item;

    ExchangeGiftTimeout2(LnSmsChecker checker, int type, String name, String code, PagedItem item) {
        super(checker, type);
        this.checker = checker;
        this.name = name;
        this.code = code;
        this.item = item;
    }

    @Override
    public void run() {
        long current = checker.checkStartTimes.get(checkType, -1L);
        // A newer request of the same type overwrites the stored time, so this stale timer does
        // nothing.
        if (current != -1L && current == expectedToken) {
            checker.notifyCallbacks(checkType, "兑换积分礼品超时,积分礼品：" + name
                    + " 兑换超时，请您稍后再试!");
            checker.checkStartTimes.remove(checkType);
            checker.pendingPayloads.remove(checkType);
            checker.exchangeTimes.remove(name);
            checker.exchangeSenders.remove(code);
            checker.exchangeTasks.remove(item);
            checker.dataStore.updateExchangeStatus(item.getRecordId(), -2);
        }
    }
}
