/*
 * Timeout for an unsubscribe request on HnSmsChecker that carries only a service name and no
 * business object. While still current, it reports failure and clears the token and payload. It
 * then removes the name from cancelConfirmTimes rather than cancelStartTimes.
 */
package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.SyncTimeoutTask;

class CancelBusinessTimeoutTaskB extends SyncTimeoutTask {
    final String serviceName;
    final HnSmsChecker manager;

    CancelBusinessTimeoutTaskB(HnSmsChecker hnSmsChecker, int i, String str) {
        super(hnSmsChecker, i);
        this.manager = hnSmsChecker;
        this.serviceName = str;
    }

    @Override
    public void run() {
        long currentToken = ((Long) this.manager.checkStartTimes.get(this.checkType, Long.valueOf(-1L))).longValue();
        // only act if no newer request replaced this one
        if (currentToken != -1 && currentToken == this.expectedToken) {
            this.manager.notifyCallbacks(this.checkType, "退订业务超时,业务：" + this.serviceName + " 退订不成功，请您稍后再试!");
            this.manager.checkStartTimes.remove(this.checkType);
            this.manager.pendingPayloads.remove(this.checkType);
            this.manager.cancelConfirmTimes.remove(this.serviceName);
            // With no business to match, remove(0) is used, and only on a non-empty collection.
            if (this.manager.unsubscribeTasks.size() > 0) {
                this.manager.unsubscribeTasks.remove(0);
            }
        }
    }
}
