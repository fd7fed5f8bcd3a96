/*
 * Runs one optimization pass off the calling thread. It first pushes today's day statistics,
 * charge points and day bill for the IMSI through bizSync. Only when all three return true does it
 * submit an optimize request with the province code. It then fetches the result, applies it and
 * sends onStart to the sync listeners. A false upload step, or a submit reply that is null or
 * lacks "success", sends failure code 2 to every listener instead.
 */
package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.comm.IxnoViaApplication;
import com.ixrara.ixnovia.data.SyncListener;
import com.ixrara.ixnovia.widget.ApiClient;

import java.util.Calendar;
import java.util.List;

/**
 * 优化的内部实现类
 */
class OptimizeThread4 extends Thread {

    final GzTrafficSmsChecker controller;

    OptimizeThread4(GzTrafficSmsChecker controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        Calendar instance = Calendar.getInstance();
        int year = instance.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so in March this passes 2; the bizSync calls receive it
        // unchanged.
        int month = instance.get(Calendar.MONTH);
        int day = instance.get(Calendar.DAY_OF_MONTH);
        // All three uploads run even when an earlier one fails, because each result is stored
        // before they are combined.
        boolean sim = controller.bizSync.uploadDayStat(year, month, day, controller.imsi);
        boolean traffic = controller.bizSync.saveChargePoints(year, month, day, controller.imsi, controller.prefs, false);
        boolean query = controller.bizSync.saveDayBill(year, month, day, controller.imsi, controller.prefs, false);

        if (sim && traffic && query) {
            int monthDays = 1;
            ApiClient apiClient = ((IxnoViaApplication) controller.context.getApplicationContext()).getApiClient();
            String output = apiClient.submitOptimize(controller.imsi, controller.getProvinceCode(), monthDays);
            // Success is a substring test on the raw reply, not a JSON parse: any reply containing
            // the word success passes.
            if (output != null && output.indexOf("success") != -1) {
                String remains = apiClient.fetchOptimizeResult(controller.imsi);
                // A null result ends silently: neither onStart nor onFailure is sent.
                if (remains != null) {
                    // applyOptimizeResult runs before any listener receives onStart.
                    controller.applyOptimizeResult(remains);
                    if (controller.syncListeners != null && controller.syncListeners.size() > 0) {
                        for (SyncListener listener : (List<SyncListener>) controller.syncListeners) {
                            listener.onStart();
                        }

                    }

                }

            } else if (controller.syncListeners != null && controller.syncListeners.size() > 0) {
                for (SyncListener listener : (List<SyncListener>) controller.syncListeners) {
                    listener.onFailure(2, "优化时发生错误，无法优化!");
                }

            }

        } else if (controller.syncListeners != null && controller.syncListeners.size() > 0) {
            for (SyncListener listener : (List<SyncListener>) controller.syncListeners) {
                listener.onFailure(2, "优化时发生错误，无法优化!");
            }

        }

    }
}
