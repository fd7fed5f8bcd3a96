/*
 * TimerTask for a ShanghaiSmsChecker order that did not finish in time. It clears the order's
 * timing key, its two bizCodes entries and its orderTasks entry, marks the stored record with
 * status 4, and reports the timeout to every result listener. The remote status update is handed
 * to a BusinessTimeoutNotifier2 thread.
 */
package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.ResultListener;
import com.ixrara.ixnovia.model.ContactInfo;

import java.util.List;
import java.util.TimerTask;

class BusinessTimeoutTask9 extends TimerTask {

    final ShanghaiSmsChecker manager;
    final String key;
    final ContactInfo business;
    final StringBuilder log;

    BusinessTimeoutTask9(ShanghaiSmsChecker manager, String key, ContactInfo contactInfo, StringBuilder sb) {
        this.manager = manager;
        this.key = key;
        this.business = contactInfo;
        this.log = sb;
    }

    @Override
    public void run() {
        manager.bizTaskTimes.remove(key);
        // Both the description and the website are used as bizCodes keys, so both entries are
        // removed.
        manager.bizCodes.remove(business.getDescription());
        manager.bizCodes.remove(business.getWebsite());
        manager.orderTasks.remove(business);
        // The notifier starts only when both rank and duration are positive.
        if (business.getRank() > 0) {
            manager.dataStore.updateBusinessStatus(business.getRank(), 4);
            if (business.getDuration() > 0) {
                new BusinessTimeoutNotifier2(this).start();
            }
        }
        if (manager.resultListeners != null && manager.resultListeners.size() > 0) {
            for (ResultListener rl : (List<ResultListener>) manager.resultListeners) {
                rl.onOrderResult(business, "办理业务超时", log.toString(), false);
            }
        }
    }
}
