/*
 * Handles an unsubscribe that timed out for CheckSmsXjImpl. It checks that the token is still
 * pending, notifies the callbacks and clears the token and payload. It also removes the name's
 * order time and the contact's cancel task, without changing any stored status.
 */
package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.SyncTimeoutTask;
import com.ixrara.ixnovia.model.ContactInfo;

class UnsubscribeBusinessTimeout extends SyncTimeoutTask {
    private final CheckSmsXjImpl manager;
    private String name;
    private ContactInfo info;

    UnsubscribeBusinessTimeout(CheckSmsXjImpl host, int tk, String name, ContactInfo bizInfo) {
        super(host, tk);
        this.manager = host;
        this.name = name;
        this.info = bizInfo;
    }

    @Override
    public void run() {
        long pendingToken = manager.checkStartTimes.get(checkType, -1L);
        // An earlier timer whose token no longer matches exits here, so a repeated unsubscribe of
        // the same business is not cut short.
        if (pendingToken == -1 || pendingToken != expectedToken) return;

        manager.notifyCallbacks(checkType,
                "退订业务超时,业务：" + name + " 退订不成功，请您稍后再试!");
        manager.checkStartTimes.remove(checkType);
        manager.pendingPayloads.remove(checkType);
        manager.bizOrderTimes.remove(name);
        manager.cancelTasks.remove(info);
    }
}
