/*
 * TimerTask that ends a ShxSmsChecker health check still running at its deadline. If any optimize
 * types are still pending, it empties them, clears the optimizing flag and sends failure code 3 to
 * every sync listener. If none are pending, it does nothing.
 */
package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.SyncListener;

import java.util.List;
import java.util.TimerTask;

class HealthCheckTimeoutTask2 extends TimerTask {

    final ShxSmsChecker manager;

    HealthCheckTimeoutTask2(ShxSmsChecker shanghaiSmsChecker) {
        manager = shanghaiSmsChecker;
    }

    @Override
    public void run() {
        if (manager.pendingOptimizeTypes.size() > 0) {
            if (manager.pendingOptimizeTypes != null) {
                manager.pendingOptimizeTypes.clear();
            }
            manager.optimizing = false;
            if (manager.syncListeners != null && manager.syncListeners.size() > 0) {
                for (SyncListener sl : (List<SyncListener>) manager.syncListeners) {
                    sl.onFailure(3, "额哦，系统无法在指定时间内完成体检，本次体检将提前结束!");
                }
            }
        }
    }
}
