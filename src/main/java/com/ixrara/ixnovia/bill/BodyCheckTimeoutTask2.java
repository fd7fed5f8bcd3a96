package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.SyncListener;

import java.util.TimerTask;

/**
 * Overall deadline for a health check. Leftover steps are discarded, optimising stops and
 * listeners get failure code 3.
 */
class BodyCheckTimeoutTask2 extends TimerTask {

    final LnSmsChecker checker;

    BodyCheckTimeoutTask2(LnSmsChecker checker) {
        this.checker = checker;
    }

    @Override
    public void run() {
        // An empty step list means the check already finished, so nothing is reported.
        if (checker.pendingSteps.size() > 0) {
            if (checker.pendingSteps != null) {
                checker.pendingSteps.clear();
            }
            checker.optimizing = false;
            if (checker.syncListeners != null && checker.syncListeners.size() > 0) {
                for (SyncListener listener : checker.syncListeners) {
                    listener.onFailure(3, "额哦，系统无法在指定时间内完成体检，本次体检将提前结束!");
                }
            }
        }
    }
}
