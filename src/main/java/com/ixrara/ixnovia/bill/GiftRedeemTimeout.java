/*
 * Timeout for a ShxSmsChecker points-gift redemption, with the gift name and code passed in
 * separately from the PagedItem. Only while the check type's start token equals expectedToken does
 * it notify the callbacks, clear the token and pending payload, remove the name from
 * exchangeTimes, the code from exchangeSenders and the item from exchangeTasks, and set the stored
 * exchange status to -2.
 */
package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.SyncTimeoutTask;
import com.ixrara.ixnovia.model.PagedItem;

class GiftRedeemTimeout extends SyncTimeoutTask {

    final ShxSmsChecker manager;
    final String giftName;
    final String giftCode;
    final PagedItem gift;

    GiftRedeemTimeout(ShxSmsChecker shanghaiSmsChecker, int i, String giftName, String giftCode, PagedItem data) {

        super(shanghaiSmsChecker, i);

        this.manager = shanghaiSmsChecker;
        this.giftName = giftName;
        this.giftCode = giftCode;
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
                "兑换积分礼品超时,积分礼品：" + giftName + " 兑换超时，请您稍后再试!");
        // cleanup
        manager.checkStartTimes.remove(checkType);
        manager.pendingPayloads.remove(checkType);
        manager.exchangeTimes.remove(giftName);
        manager.exchangeSenders.remove(giftCode);
        manager.exchangeTasks.remove(gift);
        manager.dataStore.updateExchangeStatus(gift.getRecordId(), -2);
    }
}
