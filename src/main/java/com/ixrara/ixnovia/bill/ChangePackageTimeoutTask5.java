/*
 * Timeout for a tariff package change on HnSmsChecker. If the change is still the one registered
 * for its check type, listeners are told it timed out and its start token and payload are cleared.
 * The tariff is removed from packageTimes by title and from packageTasks, and its stored record is
 * set to status -2.
 */
package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.SyncTimeoutTask;
import com.ixrara.ixnovia.model.RecordInfo;

class ChangePackageTimeoutTask5 extends SyncTimeoutTask {
    final RecordInfo tariff;
    final HnSmsChecker manager;

    ChangePackageTimeoutTask5(HnSmsChecker hnSmsChecker, int i, RecordInfo recordInfo) {
        super(hnSmsChecker, i);
        this.manager = hnSmsChecker;
        this.tariff = recordInfo;
    }

    @Override
    public void run() {
        // An absent entry defaults to -1 and never passes the check.
        long currentToken = ((Long) this.manager.checkStartTimes.get(this.checkType, Long.valueOf(-1))).longValue();
        // only act if no newer request replaced this one
        if (currentToken != -1 && currentToken == this.expectedToken) {
            this.manager.notifyCallbacks(this.checkType, "更换资费套餐超时,更换资费套餐：" + this.tariff.getTitle() + " 超时，请您稍后再试!");
            this.manager.checkStartTimes.remove(this.checkType);
            this.manager.pendingPayloads.remove(this.checkType);
            this.manager.packageTimes.remove(this.tariff.getTitle());
            this.manager.packageTasks.remove(this.tariff);
            this.manager.dataStore.updatePackageChangeStatus(this.tariff.getRecordId(), -2);
        }
    }
}
