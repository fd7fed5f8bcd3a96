package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.SyncTimeoutTask;
import com.ixrara.ixnovia.model.PagedItem;

/**
 * Gift-exchange timeout. It clears the time by item name and the text by item text, drops the
 * task, and marks the page -2.
 */
class ExchangePointsTimeout extends SyncTimeoutTask{

    final LnSmsChecker checker;
    final PagedItem item;

    ExchangePointsTimeout(LnSmsChecker checker, int type, final PagedItem item) {
        super(checker, type);
        this.checker = checker;
        this.item = item;
    }

    @Override
    public void run() {
        long current = checker.checkStartTimes.get(checkType, -1L);
        // A newer exchange of the same type changes the stored time, which leaves this timer
        // inert.
        if (current != -1L && current == expectedToken) {
            checker.notifyCallbacks(checkType, "兑换积分礼品超时,积分礼品：" + item.getName()
                    + " 兑换超时，请您稍后再试!");
            checker.checkStartTimes.remove(checkType);
            checker.pendingPayloads.remove(checkType);
            checker.exchangeTimes.remove(item.getName());
            checker.exchangeSenders.remove(item.getSmsNumber());
            checker.exchangeTasks.remove(item);
            checker.dataStore.updateExchangeStatus(item.getRecordId(), -2);
        }
    }
}
