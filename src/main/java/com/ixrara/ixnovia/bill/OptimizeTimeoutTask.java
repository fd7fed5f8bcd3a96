package com.ixrara.ixnovia.bill;

import java.util.List;
import java.util.TimerTask;

import com.ixrara.ixnovia.data.BaseSmsChecker;
import com.ixrara.ixnovia.data.SyncListener;

/**
 * Timer that ends a still-running check on a checker, in the same way as CheckTimeoutTask4.
 */
class OptimizeTimeoutTask extends TimerTask {
    final BaseSmsChecker controller;

    OptimizeTimeoutTask(BaseSmsChecker controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        // Nothing happens once no step is pending, so a finished check sends no error.
        // The checker drops its pending steps and clears its optimizing flag before error 3 goes
        // to listeners.
        if (controller.stopOptimize()) {
            if (controller.syncListeners != null && controller.syncListeners.size() > 0) {
                for (SyncListener listener : (List<SyncListener>) controller.syncListeners) {
                    listener.onFailure(3, "额哦，系统无法在指定时间内完成体检，本次体检将提前结束!");
                }

            }

        }

    }
}
