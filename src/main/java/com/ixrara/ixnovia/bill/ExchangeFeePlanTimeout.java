/*
 * Timeout for a MobileSmsChecker fee-plan change. When it fires and the check type's start token
 * still matches, it notifies the check's callbacks, clears the token and pending payload, removes
 * the plan's timing and task entries, and marks the stored change record -2.
 */
package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.SyncTimeoutTask;
import com.ixrara.ixnovia.model.RecordInfo;

class ExchangeFeePlanTimeout extends SyncTimeoutTask {

    final RecordInfo plan;
    final MobileSmsChecker manager;

    ExchangeFeePlanTimeout(MobileSmsChecker mobileSmsChecker, int i, RecordInfo recordInfo) {

        super(mobileSmsChecker, i);

        manager = mobileSmsChecker;
        this.plan = recordInfo;
    }

    @Override
    public void run() {
        long taskToken = manager.checkStartTimes.get(checkType, -1L);
        // check state
        if (taskToken == -1L || taskToken != expectedToken) {
            return;
        }
        manager.notifyCallbacks(checkType,
                "更换资费套餐超时,更换资费套餐：" + plan.getTitle() + " 超时，请您稍后再试!");
        // cleanup
        manager.checkStartTimes.remove(checkType);
        manager.pendingPayloads.remove(checkType);
        manager.tariffChangeTimes.remove(plan.getTitle());
        manager.tariffChangeTasks.remove(plan);
        manager.dataStore.updatePackageChangeStatus(plan.getRecordId(), -2);
    }
}
