/*
 * Timeout for a ShxSmsChecker points-gift redemption that takes the name and SMS number from the
 * PagedItem itself. With a matching start token, it notifies the callbacks, clears the token and
 * payload, removes the name from exchangeTimes, the SMS number from exchangeSenders and the item
 * from exchangeTasks, and marks the stored exchange record -2.
 */
package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.SyncTimeoutTask;
import com.ixrara.ixnovia.model.PagedItem;

class RedeemGiftTimeout extends SyncTimeoutTask {

    final ShxSmsChecker manager;
    final PagedItem gift;

    RedeemGiftTimeout(ShxSmsChecker shanghaiSmsChecker, int i, PagedItem data) {
        super(shanghaiSmsChecker, i);
        manager = shanghaiSmsChecker;
        this.gift = data;
    }

    @Override
    public void run() {
        long taskToken = manager.checkStartTimes.get(checkType, -1L);
        // check state
        if (taskToken == -1L || taskToken != expectedToken) {
            return;
        }
        manager.notifyCallbacks(checkType,
                "兑换积分礼品超时,积分礼品：" + gift.getName() + " 兑换超时，请您稍后再试!");
        // cleanup
        manager.checkStartTimes.remove(checkType);
        manager.pendingPayloads.remove(checkType);
        manager.exchangeTimes.remove(gift.getName());
        manager.exchangeSenders.remove(gift.getSmsNumber());
        manager.exchangeTasks.remove(gift);
        manager.dataStore.updateExchangeStatus(gift.getRecordId(), -2);
    }
}
