/*
 * Timeout for a ShanghaiSmsChecker points-gift redemption. While the check type's recorded start
 * token equals this task's expectedToken, it sends the timeout text naming the gift to the
 * callbacks, clears the token and pending payload, removes the name from exchangeStartTimes, the
 * code from exchangeCodes and the item from exchangeTasks, and sets the stored exchange status to
 * -2. A stale or missing token makes it return at once.
 */
package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.SyncTimeoutTask;
import com.ixrara.ixnovia.model.PagedItem;

class PointGiftRedeemTimeout extends SyncTimeoutTask {

    final ShanghaiSmsChecker manager;
    final String giftName;
    final String giftCode;
    final PagedItem gift;

    PointGiftRedeemTimeout(ShanghaiSmsChecker shanghaiSmsChecker, int i, String giftName, String giftCode, PagedItem data) {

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
        manager.exchangeStartTimes.remove(giftName);
        manager.exchangeCodes.remove(giftCode);
        manager.exchangeTasks.remove(gift);
        manager.dataStore.updateExchangeStatus(gift.getRecordId(), -2);
    }
}
