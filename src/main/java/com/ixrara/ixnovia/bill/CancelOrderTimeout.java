package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.SyncTimeoutTask;

/**
 * Unsubscribe timeout. It acts only while the stored time for its type still equals expectedToken,
 * and -1 means nothing is pending.
 */
class CancelOrderTimeout extends SyncTimeoutTask{

    final CheckSmsJxImpl checker;
    final String bizName;

    CancelOrderTimeout(CheckSmsJxImpl checker, int type, String bizName) {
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
            checker.cancelTimes.remove(bizName);
            // Drops the first active business. The size guard avoids remove(0) failing on an empty
            // list.
            if (checker.activeBizs.size() > 0) {
                checker.activeBizs.remove(0);
            }
        }
    }
}
