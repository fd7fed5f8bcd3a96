package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.SyncTimeoutTask;
import com.ixrara.ixnovia.model.RecordInfo;

/**
 * Same as the named variant, but uses item.getTitle() as the planTimes key. Only an entry stored
 * under that title is cleared.
 */
class ChangeFeePackTimeoutSimple extends SyncTimeoutTask{
    final LnSmsChecker checker;
    final RecordInfo item;

    ChangeFeePackTimeoutSimple(LnSmsChecker checker, int type, RecordInfo item) {
        super(checker, type);
        this.checker = checker;
        this.item = item;
    }

    @Override
    public void run() {
        long current = checker.checkStartTimes.get(checkType, -1L);
        if (current != -1L && current == expectedToken) {
            checker.notifyCallbacks(checkType, "更换资费套餐超时,更换资费套餐：" + item.getTitle()
                    + " 超时，请您稍后再试!");
            checker.checkStartTimes.remove(checkType);
            checker.pendingPayloads.remove(checkType);
            checker.planTimes.remove(item.getTitle());
            checker.planTasks.remove(item);
            checker.dataStore.updatePackageChangeStatus(item.getRecordId(), -2);
        }
    }
}
