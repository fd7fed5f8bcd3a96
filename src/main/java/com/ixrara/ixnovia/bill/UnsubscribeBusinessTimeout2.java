/*
 * Timeout for a ShxSmsChecker unsubscribe request. When the check type's start token still equals
 * expectedToken, it sends the timeout text naming the package to the callbacks, clears the token
 * and pending payload, and removes the package from pendingCancelTimes and the business from
 * cancelTasks. Unlike the plan and gift timeouts, it updates no stored record.
 */
package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.SyncTimeoutTask;
import com.ixrara.ixnovia.model.ContactInfo;

class UnsubscribeBusinessTimeout2 extends SyncTimeoutTask {

    final ShxSmsChecker manager;
    final String packageName;
    final ContactInfo business;

    UnsubscribeBusinessTimeout2(ShxSmsChecker shanghaiSmsChecker, int i, String packageName, ContactInfo contactInfo) {

        super(shanghaiSmsChecker, i);

        manager = shanghaiSmsChecker;
        this.packageName = packageName;
        this.business = contactInfo;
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
        manager.pendingCancelTimes.remove(packageName);
        manager.cancelTasks.remove(business);
    }
}
