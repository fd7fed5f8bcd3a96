package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.SyncTimeoutTask;
import com.ixrara.ixnovia.model.ContactInfo;

/**
 * Unsubscribe timeout that removes its own order from activeBizs, not the first entry.
 */
class CancelBizTimeout extends SyncTimeoutTask{

    final CheckSmsJxImpl checker;
    final String bizName;
    final ContactInfo order;

    CancelBizTimeout(CheckSmsJxImpl checker, int what, String bizName, ContactInfo order) {
        super(checker, what);
        this.checker = checker;
        this.bizName = bizName;
        this.order = order;
    }

    @Override
    public void run() {
        long current = checker.checkStartTimes.get(checkType, -1L);
        // A later request of the same type replaces the stored time. A stale timer then sees a
        // mismatch and does nothing.
        if (current != -1L && current == expectedToken) {
            checker.notifyCallbacks(checkType, "退订业务超时,业务：" + bizName
                    + " 退订不成功，请您稍后再试!");
            checker.checkStartTimes.remove(checkType);
            checker.pendingPayloads.remove(checkType);
            checker.orderTimes.remove(bizName);
            checker.activeBizs.remove(order);
        }
    }
}
