/*
 * Same gift-exchange timeout as ExchangeGiftTimeoutAlt, but the title and number keys are passed
 * in instead of read from the item. The item is still used to drop its task and to mark its record
 * -2.
 */
package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.SyncTimeoutTask;
import com.ixrara.ixnovia.model.PagedItem;

class ExchangeGiftTimeoutSecond extends SyncTimeoutTask {
    private final CheckSmsXjImpl manager;
    private PagedItem item;
    private String giftTitle, giftKey;

    ExchangeGiftTimeoutSecond(CheckSmsXjImpl host, int tk, String giftTitle, String giftKey, PagedItem pg) {
        super(host, tk);
        this.manager = host;
        this.giftTitle = giftTitle;
        this.giftKey = giftKey;
        this.item = pg;
    }

    @Override
    public void run() {
        long pendingToken = manager.checkStartTimes.get(checkType, -1L);
        // Returns when the slot is empty or holds a token for a later request, so an old timer
        // cannot cancel a newer exchange.
        if (pendingToken == -1 || pendingToken != expectedToken) return;

        manager.notifyCallbacks(checkType,
                "兑换积分礼品超时,积分礼品：" + giftTitle + " 兑换超时，请您稍后再试!");
        manager.checkStartTimes.remove(checkType);
        manager.pendingPayloads.remove(checkType);
        // These two removals use the passed keys, which must match the keys used to record the
        // exchange's start or the entries stay.
        manager.exchangeStartTimes.remove(giftTitle);
        manager.exchangeNumbers.remove(giftKey);
        manager.exchangeTasks.remove(item);
        manager.dataStore.updateExchangeStatus(item.getRecordId(), -2);
    }
}
