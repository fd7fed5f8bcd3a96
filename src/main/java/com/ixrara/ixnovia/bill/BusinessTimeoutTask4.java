/*
 * Timer task that gives up on a business order handled by HnSmsChecker. It drops the order from
 * handleTimes, bizKeyTimes and bizTasks and sets its local status to 4. When the order has a
 * server id, it also reports the status to the server. Each result listener is then told the order
 * timed out, along with the accumulated report text.
 */
package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.ResultListener;
import com.ixrara.ixnovia.model.ContactInfo;

import java.util.TimerTask;

class BusinessTimeoutTask4 extends TimerTask {
    final ContactInfo business;
    final HnSmsChecker manager;
    final StringBuilder report;
    final String taskKey;

    BusinessTimeoutTask4(HnSmsChecker hnSmsChecker, String str, ContactInfo contactInfo, StringBuilder stringBuilder) {
        this.manager = hnSmsChecker;
        this.taskKey = str;
        this.business = contactInfo;
        this.report = stringBuilder;
    }

    @Override
    public void run() {
        // The business is removed under its task key, under both its description and its website
        // keys, and as its own entry in bizTasks.
        this.manager.handleTimes.remove(this.taskKey);
        this.manager.bizKeyTimes.remove(this.business.getDescription());
        this.manager.bizKeyTimes.remove(this.business.getWebsite());
        this.manager.bizTasks.remove(this.business);
        // Local status is written only for a positive rank, and the server update runs only when
        // getDuration is also positive. OpenBusinessThread3 stores the server's bpId there, so a
        // missing bpId of -1 skips the server call.
        if (this.business.getRank() > 0) {
            this.manager.dataStore.updateBusinessStatus(this.business.getRank(), 4);
            if (this.business.getDuration() > 0) {
                new BusinessTimeoutThread2(this).start();
            }
        }
        if (this.manager.resultListeners != null && this.manager.resultListeners.size() > 0) {
            for (ResultListener callback : this.manager.resultListeners) {
                callback.onOrderResult(this.business, "办理业务超时", this.report.toString(), false);
            }
        }
    }
}
