/*
 * Timeout for an unsubscribe request on HnSmsChecker. If the request is still current for its
 * check type, listeners hear that the unsubscribe failed. Its start token and pending payload are
 * cleared, the service's entry in cancelStartTimes is removed, and the business is removed from
 * unsubscribeTasks.
 */
package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.SyncTimeoutTask;
import com.ixrara.ixnovia.model.ContactInfo;

class CancelBusinessTimeoutTask2 extends SyncTimeoutTask {
    final ContactInfo business;
    final String serviceName;
    final HnSmsChecker manager;

    CancelBusinessTimeoutTask2(HnSmsChecker hnSmsChecker, int i, String str, ContactInfo contactInfo) {
        super(hnSmsChecker, i);
        this.manager = hnSmsChecker;
        this.serviceName = str;
        this.business = contactInfo;
    }

    @Override
    public void run() {
        // A missing entry reads as -1, which the condition rejects, so a check already cleared
        // elsewhere is left alone.
        long currentToken = ((Long) this.manager.checkStartTimes.get(this.checkType, Long.valueOf(-1L))).longValue();
        // only act if no newer request replaced this one
        if (currentToken != -1 && currentToken == this.expectedToken) {
            this.manager.notifyCallbacks(this.checkType, "退订业务超时,业务：" + this.serviceName + " 退订不成功，请您稍后再试!");
            this.manager.checkStartTimes.remove(this.checkType);
            this.manager.pendingPayloads.remove(this.checkType);
            this.manager.cancelStartTimes.remove(this.serviceName);
            this.manager.unsubscribeTasks.remove(this.business);
        }
    }
}
