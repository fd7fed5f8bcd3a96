package com.ixrara.ixnovia.bill;

import java.util.List;
import java.util.TimerTask;

import com.ixrara.ixnovia.data.SyncListener;

/**
 * Timer that ends a still-running check on CheckSmsAhImpl, in the same way as CheckTimeoutTask4.
 */
class PhysicalCheckTimeoutTask extends TimerTask {
    final CheckSmsAhImpl controller;

    PhysicalCheckTimeoutTask(CheckSmsAhImpl controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        // Nothing happens once optimizeTypes is empty, so a finished check sends no error.
        if (controller.optimizeTypes.size() > 0) {
            if (controller.optimizeTypes != null) {
                controller.optimizeTypes.clear();
            }
            // optimizing is cleared before error 3 goes to listeners.
            controller.optimizing = false;
            if (controller.syncListeners != null && controller.syncListeners.size() > 0) {
                for (SyncListener listener : (List<SyncListener>) controller.syncListeners) {
                    listener.onFailure(3, "额哦，系统无法在指定时间内完成体检，本次体检将提前结束!");
                }

            }

        }

    }
}
