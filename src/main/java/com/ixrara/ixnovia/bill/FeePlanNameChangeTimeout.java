/*
 * Timeout for a ShxSmsChecker fee-plan change in which the name shown, and used as the
 * changePlanTimes key, comes from packageName rather than the plan's title. Once the check type's
 * start token matches expectedToken, it notifies the callbacks, clears the token and payload,
 * removes the name and plan entries, and marks the stored change record -2.
 */
package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.SyncTimeoutTask;
import com.ixrara.ixnovia.model.RecordInfo;

class FeePlanNameChangeTimeout extends SyncTimeoutTask {

    final ShxSmsChecker manager;
    final String packageName;
    final RecordInfo plan;

    FeePlanNameChangeTimeout(ShxSmsChecker shanghaiSmsChecker, int i, String packageName, RecordInfo recordInfo) {

        super(shanghaiSmsChecker, i);

        manager = shanghaiSmsChecker;
        this.packageName = packageName;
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
                "更换资费套餐超时,更换资费套餐：" + packageName + " 超时，请您稍后再试!");
        // cleanup
        manager.checkStartTimes.remove(checkType);
        manager.pendingPayloads.remove(checkType);
        manager.changePlanTimes.remove(packageName);
        manager.changePlanTasks.remove(plan);
        manager.dataStore.updatePackageChangeStatus(plan.getRecordId(), -2);
    }
}
