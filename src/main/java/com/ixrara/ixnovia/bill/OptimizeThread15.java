/*
 * Background optimize run for a ShxSmsChecker. It first syncs today's day statistics, charge
 * points and day bill through bizSync. Only if all three succeed does it submit an optimize
 * request; if the reply contains "success", it fetches and applies the result and calls onStart on
 * each sync listener. Any other outcome sends failure code 2 to the listeners, except a null
 * fetched result, which reports nothing.
 */
package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.comm.IxnoViaApplication;
import com.ixrara.ixnovia.data.SyncListener;
import com.ixrara.ixnovia.widget.ApiClient;

import java.util.Calendar;
import java.util.List;

class OptimizeThread15 extends Thread {

    final ShxSmsChecker manager;

    OptimizeThread15(ShxSmsChecker shanghaiSmsChecker) {
        manager = shanghaiSmsChecker;
    }

    @Override
    public void run() {
        // Calendar.MONTH is zero-based, so in January month is 0, and bizSync receives that value
        // unchanged.
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        // All three sync calls run even if an earlier one fails, because each result is stored and
        // only checked afterwards.
        boolean isReady = manager.bizSync.uploadDayStat(year, month, day, manager.imsi);
        boolean have = manager.bizSync.saveChargePoints(year, month, day, manager.imsi, manager.prefs, false);
        boolean optimize = manager.bizSync.saveDayBill(year, month, day, manager.imsi, manager.prefs, false);
        boolean isStart = false;
        if (!isReady || !have || !optimize) {
            isStart = false;
        } else {
            isStart = true;
        }
        if (isStart) {
            // The application context must be a IxnoViaApplication, or this cast throws
            // ClassCastException.
            IxnoViaApplication app = (IxnoViaApplication) manager.context.getApplicationContext();
            ApiClient apiClient = app.getApiClient();
            String result = apiClient.submitOptimize(manager.imsi, manager.getProvinceCode(), 1);
            // This is a substring test, not a JSON parse: any reply containing "success" anywhere
            // passes.
            if (result != null && result.indexOf("success") != -1) {
                String rs = apiClient.fetchOptimizeResult(manager.imsi);
                if (rs != null) {
                    // Listeners are told onStart only after the fetched result has been applied.
                    manager.applyOptimizeResult(rs);
                    if (manager.syncListeners != null && manager.syncListeners.size() > 0) {
                        for (SyncListener sl : (List<SyncListener>) manager.syncListeners) {
                            sl.onStart();
                        }
                    }
                }
            } else {
                if (manager.syncListeners != null && manager.syncListeners.size() > 0) {
                    for (SyncListener sl : (List<SyncListener>) manager.syncListeners) {
                        sl.onFailure(2, "优化时发生错误，无法优化!");
                    }
                }
            }
        } else {
            if (manager.syncListeners != null && manager.syncListeners.size() > 0) {
                for (SyncListener sl : (List<SyncListener>) manager.syncListeners) {
                    sl.onFailure(2, "优化时发生错误，无法优化!");
                }
            }
        }
    }
}
