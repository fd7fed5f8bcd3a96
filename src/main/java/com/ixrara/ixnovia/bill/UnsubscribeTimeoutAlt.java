/*
 * A variant of the unsubscribe timeout that is given only a title. After the token check and
 * callback it removes the title's cancel time and the first cancel task.
 */
package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.SyncTimeoutTask;

class UnsubscribeTimeoutAlt extends SyncTimeoutTask {
    private final CheckSmsXjImpl manager;
    private String title;

    UnsubscribeTimeoutAlt(CheckSmsXjImpl host, int tk, String title) {
        super(host, tk);
        this.manager = host;
        this.title = title;
    }

    @Override
    public void run() {
        long pendingToken = manager.checkStartTimes.get(checkType, -1L);
        if (pendingToken == -1 || pendingToken != expectedToken) return;

        manager.notifyCallbacks(checkType,
                "退订业务超时,业务：" + title + " 退订不成功，请您稍后再试!");
        manager.checkStartTimes.remove(checkType);
        manager.pendingPayloads.remove(checkType);
        manager.bizCancelTimes.remove(title);
        // Removes the first task by position rather than a specific contact. The size check keeps
        // an empty list from throwing.
        if (manager.cancelTasks.size() > 0) {
            manager.cancelTasks.remove(0);
        }
    }
}
