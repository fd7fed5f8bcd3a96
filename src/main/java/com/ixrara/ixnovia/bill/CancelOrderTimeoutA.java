package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.SyncTimeoutTask;

/**
 * Unsubscribe timeout for CheckSmsAhImpl. It acts only while the stored time still equals
 * expectedToken, and -1 means none is pending.
 */
class CancelOrderTimeoutA extends SyncTimeoutTask{

    final CheckSmsAhImpl smsAh;
    final String bizName;

    CancelOrderTimeoutA(CheckSmsAhImpl smsAh, int type, String bizName) {
        super(smsAh, type);
        this.smsAh = smsAh;
        this.bizName = bizName;
    }

    @Override
    public void run() {
        long current = smsAh.checkStartTimes.get(checkType, -1L);
        if (current != -1L && current == expectedToken) {
            smsAh.notifyCallbacks(checkType, "退订业务超时,业务：" + bizName
                    + " 退订不成功，请您稍后再试!");
            smsAh.checkStartTimes.remove(checkType);
            smsAh.pendingPayloads.remove(checkType);
            smsAh.cancelTimes.remove(bizName);
            // Drops the first pending cancel task. The guard avoids remove(0) on an empty list.
            if (smsAh.cancelTasks.size() > 0) {
                smsAh.cancelTasks.remove(0);
            }
        }
    }
}
