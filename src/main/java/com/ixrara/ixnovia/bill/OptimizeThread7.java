package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.SyncListener;
import com.ixrara.ixnovia.comm.IxnoViaApplication;
import com.ixrara.ixnovia.data.DataService;

import java.util.Calendar;

/**
 * Submits the status and applies the optimize result, but only once today's day, range and detail
 * data are all synced. Otherwise listeners receive failure code 2.
 */
class OptimizeThread7 extends Thread {
    final HnSmsChecker manager;

    OptimizeThread7(HnSmsChecker hnSmsChecker) {
        this.manager = hnSmsChecker;
    }

    @Override
    public void run() {
        Calendar instance = Calendar.getInstance();
        // Calendar fields 1, 2 and 5 are YEAR, MONTH and DAY_OF_MONTH. MONTH is zero-based, so 15
        // March gives month 2 and day 15.
        int year = instance.get(1);
        int month = instance.get(2);
        int day = instance.get(5);
        boolean daySynced = this.manager.cache.isDaySynced(year, month, day, this.manager.provinceCode);
        boolean rangeSynced = this.manager.cache.isRangeSynced(year, month, day, this.manager.provinceCode, this.manager.checkDays, false);
        boolean detailSynced = this.manager.cache.isDetailSynced(year, month, day, this.manager.provinceCode, this.manager.checkDays, false);
        if (daySynced && rangeSynced && detailSynced) {
            DataService service = ((IxnoViaApplication) this.manager.context.getApplicationContext()).getDataStore();
            String response = service.submitStatus(this.manager.provinceCode, this.manager.getStatusText(), 1);
            // Any response containing "success" counts as success. A null response or any other
            // text reports failure code 2.
            if (response != null && response.indexOf("success") != -1) {
                String result = service.queryResult(this.manager.provinceCode);
                // A null result after a successful submit notifies no listener at all.
                if (result != null) {
                    this.manager.applyOptimizeResult(result);
                    if (this.manager.listeners != null && this.manager.listeners.size() > 0) {
                        for (SyncListener listener : this.manager.listeners) {
                            listener.onSuccess();
                        }
                    }
                }
            } else if (this.manager.listeners != null && this.manager.listeners.size() > 0) {
                for (SyncListener listener : this.manager.listeners) {
                    listener.onFailure(2, "优化时发生错误，无法优化!");
                }
            }
        } else if (this.manager.listeners != null && this.manager.listeners.size() > 0) {
            for (SyncListener listener2 : this.manager.listeners) {
                listener2.onFailure(2, "优化时发生错误，无法优化!");
            }
        }
    }
}
