package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.SyncListener;
import com.ixrara.ixnovia.comm.IxnoViaApplication;
import com.ixrara.ixnovia.widget.ApiClient;

import java.util.Calendar;

/**
 * Runs remote optimisation only when today's cache checks pass. Every other path that reports a
 * failure uses code 2.
 */
class OptimizeThread11 extends Thread {

    final LnSmsChecker checker;

    OptimizeThread11(LnSmsChecker checker) {
        this.checker = checker;
    }

    @Override
    public void run() {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so the cache calls receive 0 to 11; for example, March is
        // passed as 2.
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // 三项检查都要执行，再统一判断
        boolean fresh = checker.bizSync.uploadDayStat(year, month, day, checker.imsi);
        boolean freshFor = checker.bizSync.saveChargePoints(year, month, day, checker.imsi, checker.prefs, false);
        boolean hasEntry = checker.bizSync.saveDayBill(year, month, day, checker.imsi, checker.prefs, false);
        // All three checks must be true to proceed. Otherwise control falls through to the failure
        // report below.
        if (fresh && freshFor) {
            if (hasEntry) {
                ApiClient client = ((IxnoViaApplication) checker.context.getApplicationContext()).getApiClient();
                String res = client.submitOptimize(checker.imsi, checker.getProvinceCode(), 1);
                // A reply counts as successful if the text "success" appears anywhere in it.
                if (res == null || res.indexOf("success") == -1) {
                    if (checker.syncListeners != null && checker.syncListeners.size() > 0) {
                        for (SyncListener listener : checker.syncListeners) {
                            listener.onFailure(2, "优化时发生错误，无法优化!");
                        }
                        return;
                    }
                    return;
                }
                String steps = client.fetchOptimizeResult(checker.imsi);
                // A null step list ends silently, with neither onStart nor onFailure.
                if (steps != null) {
                    checker.applyOptimizeResult(steps);
                    if (checker.syncListeners != null && checker.syncListeners.size() > 0) {
                        for (SyncListener listener2 : checker.syncListeners) {
                            listener2.onStart();
                        }
                        return;
                    }
                    return;
                }
                return;
            }
        }
        if (checker.syncListeners != null && checker.syncListeners.size() > 0) {
            for (SyncListener listener3 : checker.syncListeners) {
                listener3.onFailure(2, "优化时发生错误，无法优化!");
            }
        }
    }
}
