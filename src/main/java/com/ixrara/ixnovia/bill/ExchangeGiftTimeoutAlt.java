/*
 * Handles a gift exchange that timed out for one paged item. If the item's request is still the
 * pending one, it tells the callbacks with the item name. It then clears the pending token and
 * payload, the start time keyed by name, the entry keyed by SMS number and the item's task, and
 * stores status -2.
 */
package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.SyncTimeoutTask;
import com.ixrara.ixnovia.model.PagedItem;

class ExchangeGiftTimeoutAlt extends SyncTimeoutTask {
    private final CheckSmsXjImpl manager;
    private PagedItem item;

    ExchangeGiftTimeoutAlt(CheckSmsXjImpl host, int tk, PagedItem item) {
        super(host, tk);
        this.manager = host;
        this.item = item;
    }

    @Override
    public void run() {
        long pendingToken = manager.checkStartTimes.get(checkType, -1L);
        // Stale timer guard: a removed entry or a newer token (say pending 1000 against expected
        // 900) leaves all maps untouched.
        if (pendingToken == -1 || pendingToken != expectedToken) return;

        manager.notifyCallbacks(checkType,
                "兑换积分礼品超时,积分礼品：" + item.getName() + " 兑换超时，请您稍后再试!");
        manager.checkStartTimes.remove(checkType);
        manager.pendingPayloads.remove(checkType);
        manager.exchangeStartTimes.remove(item.getName());
        manager.exchangeNumbers.remove(item.getSmsNumber());
        manager.exchangeTasks.remove(item);
        manager.dataStore.updateExchangeStatus(item.getRecordId(), -2);
    }
}
