/*
 * Timeout for a ShxSmsChecker unsubscribe that holds only a package name. With a matching start
 * token, it notifies the callbacks, clears the token and payload, and removes the name from
 * cancelCheckTimes.
 */
package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.SyncTimeoutTask;

/**
 * 退订业务超时
 *
 */
class UnsubscribeTimeout3 extends SyncTimeoutTask {

    final ShxSmsChecker manager;
    final String packageName;

    UnsubscribeTimeout3(ShxSmsChecker managerSxp, int checkType, String name) {
        super(managerSxp, checkType);
        manager = managerSxp;
        this.packageName = name;
    }

    @Override
    public void run() {
        long taskToken = manager.checkStartTimes.get(checkType, -1L);
        // check state
        if (taskToken == -1L || taskToken != expectedToken) {
            return;
        }
        manager.notifyCallbacks(checkType,
                "退订业务超时,业务：" + packageName + " 退订不成功，请您稍后再试!");
        // cleanup
        manager.checkStartTimes.remove(checkType);
        manager.pendingPayloads.remove(checkType);
        manager.cancelCheckTimes.remove(packageName);
        // With no business object to match, this calls remove(0) on cancelTasks; the size check
        // keeps that call from running when cancelTasks is empty.
        if (manager.cancelTasks.size() > 0) {
            manager.cancelTasks.remove(0);
        }
    }
}
