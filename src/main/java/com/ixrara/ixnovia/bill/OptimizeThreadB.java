/*
 * Background optimize pass for CheckSmsHub. It first syncs today's day statistics, charge points
 * and day bill through bizSync. Only if all three return true does it submit an optimize request,
 * fetch and apply the result, and call onStart on each sync listener. A failed sync, or a submit
 * reply without "success", sends failure code 2 to the listeners.
 */
package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.SyncListener;
import com.ixrara.ixnovia.comm.IxnoViaApplication;
import com.ixrara.ixnovia.widget.ApiClient;

import java.util.Calendar;

class OptimizeThreadB extends Thread {
    final CheckSmsHub manager;

    OptimizeThreadB(CheckSmsHub checkSmsHub) {
        this.manager = checkSmsHub;
    }

    @Override
    public void run() {
        // Calendar fields 1, 2 and 5 are YEAR, MONTH and DAY_OF_MONTH; MONTH is zero-based, so
        // March is passed as 2.
        Calendar instance = Calendar.getInstance();
        int year = instance.get(1);
        int month = instance.get(2);
        int day = instance.get(5);
        boolean daySynced = this.manager.bizSync.uploadDayStat(year, month, day, this.manager.imsi);
        boolean rangeSynced = this.manager.bizSync.saveChargePoints(year, month, day, this.manager.imsi, this.manager.prefs, false);
        boolean detailSynced = this.manager.bizSync.saveDayBill(year, month, day, this.manager.imsi, this.manager.prefs, false);
        if (daySynced && rangeSynced && detailSynced) {
            ApiClient service = ((IxnoViaApplication) this.manager.context.getApplicationContext()).getApiClient();
            String response = service.submitOptimize(this.manager.imsi, this.manager.getProvinceCode(), 1);
            // Any reply containing "success" counts as accepted. A null fetch result afterwards
            // leaves listeners without a callback.
            if (response != null && response.indexOf("success") != -1) {
                String result = service.fetchOptimizeResult(this.manager.imsi);
                if (result != null) {
                    this.manager.applyOptimizeResult(result);
                    if (this.manager.syncListeners != null && this.manager.syncListeners.size() > 0) {
                        for (SyncListener listener : this.manager.syncListeners) {
                            listener.onStart();
                        }
                    }
                }
            } else if (this.manager.syncListeners != null && this.manager.syncListeners.size() > 0) {
                for (SyncListener listener : this.manager.syncListeners) {
                    listener.onFailure(2, "优化时发生错误，无法优化!");
                }
            }
        } else if (this.manager.syncListeners != null && this.manager.syncListeners.size() > 0) {
            for (SyncListener listener2 : this.manager.syncListeners) {
                listener2.onFailure(2, "优化时发生错误，无法优化!");
            }
        }
    }
}
