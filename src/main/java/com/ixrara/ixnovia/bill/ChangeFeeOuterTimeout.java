package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.SyncTimeoutTask;
import com.ixrara.ixnovia.model.RecordInfo;

/**
 * Tariff-change timeout. It clears the title's time entry and the pending change, then marks the
 * record's count with -2.
 */
class ChangeFeeOuterTimeout extends SyncTimeoutTask{
    final NxSmsChecker checker;
    final RecordInfo item;

    ChangeFeeOuterTimeout(NxSmsChecker checker, int type, RecordInfo item) {
        super(checker, type);
        this.checker = checker;
        this.item = item;
    }

    @Override
    public void run() {
        long current = checker.checkStartTimes.get(checkType, -1L);
        // Cleanup runs only if the stored time for the type still equals expectedToken.
        if (current != -1L && current == expectedToken) {
            checker.notifyCallbacks(checkType, "更换资费套餐超时,更换资费套餐：" + item.getTitle()
                    + " 超时，请您稍后再试!");
            checker.checkStartTimes.remove(checkType);
            checker.pendingPayloads.remove(checkType);
            checker.tariffTimes.remove(item.getTitle());
            checker.pendingTariffChanges.remove(item);
            checker.dataStore.updatePackageChangeStatus(item.getRecordId(), -2);
        }
    }
}
