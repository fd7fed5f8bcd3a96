package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.SyncTimeoutTask;
import com.ixrara.ixnovia.model.ContactInfo;

/**
 * Unsubscribe timeout that removes its own order from cancelTasks and clears the unsubmitTimes
 * entry under bizName.
 */
class CancelBizItemTimeout extends SyncTimeoutTask{

    final LnSmsChecker checker;
    final String bizName;
    final ContactInfo order;

    CancelBizItemTimeout(LnSmsChecker checker, int type, String bizName, ContactInfo order) {
        super(checker, type);
        this.checker = checker;
        this.bizName = bizName;
        this.order = order;
    }

    @Override
    public void run() {
        long current = checker.checkStartTimes.get(checkType, -1L);
        // Acts only while the stored time for the type still equals expectedToken. -1 means no
        // request is pending.
        if (current != -1L && current == expectedToken) {
            checker.notifyCallbacks(checkType, "退订业务超时,业务：" + bizName
                    + " 退订不成功，请您稍后再试!");
            checker.checkStartTimes.remove(checkType);
            checker.pendingPayloads.remove(checkType);
            checker.unsubmitTimes.remove(bizName);
            checker.cancelTasks.remove(order);
        }
    }
}
