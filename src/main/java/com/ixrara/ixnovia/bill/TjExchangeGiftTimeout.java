/*
 * Handles a gift exchange that timed out for CheckSmsTjImpl. If the scheduled request is still
 * pending, it tells the callbacks with the gift title. It then clears the pending token and
 * payload, the time entries keyed by title and by number, and the item's task. Finally it stores
 * status -2 for the item's record.
 */
package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.SyncTimeoutTask;
import com.ixrara.ixnovia.model.PagedItem;

class TjExchangeGiftTimeout extends SyncTimeoutTask {
    private final CheckSmsTjImpl manager;
    private PagedItem item;
    private String giftTitle, giftKey;

    TjExchangeGiftTimeout(CheckSmsTjImpl host, int tk, String giftTitle, String giftKey, PagedItem pg) {
        super(host, tk);
        this.manager = host;
        this.giftTitle = giftTitle;
        this.giftKey = giftKey;
        this.item = pg;
    }

    @Override
    public void run() {
        long pendingToken = manager.checkStartTimes.get(checkType, -1L);
        // Returns for a removed slot or a token from a different request, such as pending 1000
        // against expected 900.
        if (pendingToken == -1 || pendingToken != expectedToken) return;

        manager.notifyCallbacks(checkType,
                "兑换积分礼品超时,积分礼品：" + giftTitle + " 兑换超时，请您稍后再试!");
        manager.checkStartTimes.remove(checkType);
        manager.pendingPayloads.remove(checkType);
        // The title and key must equal the keys used when the exchange started, or these entries
        // stay behind.
        manager.exchangeTimeMap.remove(giftTitle);
        manager.exchangeTimeByNumber.remove(giftKey);
        manager.exchangeTasks.remove(item);
        manager.dataStore.updateExchangeStatus(item.getRecordId(), -2);
    }
}
