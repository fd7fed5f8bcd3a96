package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.SyncTimeoutTask;
import com.ixrara.ixnovia.model.PagedItem;

/**
 * Gift-exchange timeout. The name clears exchangeNames and the code clears exchangeNameTimes, so
 * both must be exact keys.
 */
class ExchangeGiftOuterTimeout extends SyncTimeoutTask{

    final NxSmsChecker checker;
    final String name;
    final String code;
    final PagedItem item;

    ExchangeGiftOuterTimeout(NxSmsChecker checker, int type, String name, String code, PagedItem item) {
        super(checker, type);
        this.checker = checker;
        this.name = name;
        this.code = code;
        this.item = item;
    }

    @Override
    public void run() {
        long current = checker.checkStartTimes.get(checkType, -1L);
        // A later request of the same type replaces the stored time. That leaves this stale timer
        // with nothing to do.
        if (current != -1L && current == expectedToken) {
            checker.notifyCallbacks(checkType, "兑换积分礼品超时,积分礼品：" + name
                    + " 兑换超时，请您稍后再试!");
            checker.checkStartTimes.remove(checkType);
            checker.pendingPayloads.remove(checkType);
            checker.exchangeTimes.remove(name);
            checker.exchangeNameTimes.remove(code);
            checker.pendingExchanges.remove(item);
            checker.dataStore.updateExchangeStatus(item.getRecordId(), -2);
        }
    }
}
