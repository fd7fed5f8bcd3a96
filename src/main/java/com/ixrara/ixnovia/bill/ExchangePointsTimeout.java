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
        long current = checker.timeouts.get(type, -1L);
        // A newer exchange of the same type changes the stored time, which leaves this timer
        // inert.
        if (current != -1L && current == originTime) {
            checker.notifyTimeout(type, "兑换积分礼品超时,积分礼品：" + item.getName()
                    + " 兑换超时，请您稍后再试!");
            checker.timeouts.remove(type);
            checker.pendingTokens.remove(type);
            checker.exchangeTimes.remove(item.getName());
            checker.exchangeTexts.remove(item.getText());
            checker.exchangeTasks.remove(item);
            checker.store.markExchange(item.getPage(), -2);
        }
    }
}
