package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.SyncTimeoutTask;

/**
 * Unsubscribe timeout that drops the first cancelTasks entry, since it holds no item of its own.
 */
class CancelOrderTimeoutNoItem extends SyncTimeoutTask{

    final LnSmsChecker checker;
    final String bizName;

    CancelOrderTimeoutNoItem(LnSmsChecker checker, int type, String bizName) {
        super(checker, type);
        this.checker = checker;
        this.bizName = bizName;
    }

    @Override
    public void run() {
        long current = checker.checkStartTimes.get(checkType, -1L);
        if (current != -1L && current == expectedToken) {
            checker.notifyCallbacks(checkType, "退订业务超时,业务：" + bizName
                    + " 退订不成功，请您稍后再试!");
            checker.checkStartTimes.remove(checkType);
            checker.pendingPayloads.remove(checkType);
            checker.confirmTimes.remove(bizName);
            // The size guard keeps remove(0) from failing when the list is already empty.
            if (checker.cancelTasks.size() > 0) {
                checker.cancelTasks.remove(0);
            }
        }
    }
}
