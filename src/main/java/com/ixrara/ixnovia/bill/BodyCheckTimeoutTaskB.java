/*
 * Timer task on a CheckSmsHub that ends a health check early if it fires while checks are still
 * pending, the same way BodyCheckTimeoutTask does for HnSmsChecker.
 */
package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.SyncListener;

import java.util.TimerTask;

class BodyCheckTimeoutTaskB extends TimerTask {
    final CheckSmsHub manager;

    BodyCheckTimeoutTaskB(CheckSmsHub checkSmsHub) {
        this.manager = checkSmsHub;
    }

    @Override
    public void run() {
        // With an empty pending list the task does nothing; otherwise it clears the list, drops
        // optimizing and sends listeners failure code 3.
        if (this.manager.pendingChecks.size() > 0) {
            if (this.manager.pendingChecks != null) {
                this.manager.pendingChecks.clear();
            }
            this.manager.optimizing = false;
            if (this.manager.syncListeners != null && this.manager.syncListeners.size() > 0) {
                for (SyncListener listener : this.manager.syncListeners) {
                    listener.onFailure(3, "额哦，系统无法在指定时间内完成体检，本次体检将提前结束!");
                }
            }
        }
    }
}
