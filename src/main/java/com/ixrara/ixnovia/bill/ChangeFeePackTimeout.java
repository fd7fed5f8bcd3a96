package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.SyncTimeoutTask;
import com.ixrara.ixnovia.model.RecordInfo;

/**
 * Tariff-change timeout. It clears the name's time entry and the pending record, then marks the
 * record's count with -2.
 */
class ChangeFeePackTimeout extends SyncTimeoutTask{

    final LnSmsChecker checker;
    final String name;
    final RecordInfo item;

    ChangeFeePackTimeout(LnSmsChecker checker, int type, String name, RecordInfo item) {
        super(checker, type);
        this.checker = checker;
        this.name = name;
        this.item = item;
    }

    @Override
    public void run() {
        long current = checker.checkStartTimes.get(checkType, -1L);
        // Cleanup runs only if this timer's expectedToken still matches the stored time for the type.
        if (current != -1L && current == expectedToken) {
            checker.notifyCallbacks(checkType, "更换资费套餐超时,更换资费套餐：" + name
                    + " 超时，请您稍后再试!");
            checker.checkStartTimes.remove(checkType);
            checker.pendingPayloads.remove(checkType);
            checker.planTimes.remove(name);
            checker.planTasks.remove(item);
            checker.dataStore.updatePackageChangeStatus(item.getRecordId(), -2);
        }
    }
}
