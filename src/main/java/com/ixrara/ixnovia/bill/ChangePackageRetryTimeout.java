/*
 * Timeout for a HanSmsChecker package change, checked against the token captured for its check
 * type. If that token is still the stored start time, the type's callbacks get a timeout message
 * naming the package title. The start time and payload for the type are cleared, the change leaves
 * packageChangeTimes and packageChangeOrders, and its record gets status -2.
 */
package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.SyncTimeoutTask;
import com.ixrara.ixnovia.model.RecordInfo;

class ChangePackageRetryTimeout extends SyncTimeoutTask {
    final HanSmsChecker controller;
    final RecordInfo pkg;

    ChangePackageRetryTimeout(HanSmsChecker controller, int type, RecordInfo pkg) {
        super(controller, type);
        this.controller = controller;
        this.pkg = pkg;
    }

    @Override
    public void run() {
        // only act if this timeout is still the latest one registered for the type
        Long token = (Long) controller.checkStartTimes.get(this.checkType, Long.valueOf(-1));
        // A missing entry yields -1, which the first test rejects.
        if (token.longValue() != -1 && token.longValue() == this.expectedToken) {
            controller.notifyCallbacks(this.checkType, "更换资费套餐超时,更换资费套餐：" + this.pkg.getTitle() + " 超时，请您稍后再试!");
            controller.checkStartTimes.remove(this.checkType);
            controller.pendingPayloads.remove(this.checkType);
            // The times map is keyed by title here, so the change must have been registered under
            // pkg.getTitle().
            controller.packageChangeTimes.remove(this.pkg.getTitle());
            controller.packageChangeOrders.remove(this.pkg);
            controller.dataStore.updatePackageChangeStatus(this.pkg.getRecordId(), -2);
        }

    }
}
