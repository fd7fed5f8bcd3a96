/*
 * TimerTask for a CheckSmsAhImpl order that did not finish in time. It removes the order from
 * bizTimes, bizKeys and bizTasks, sets the stored record to status 4, and reports the timeout with
 * the collected log to every result listener.
 */
package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.ResultListener;
import com.ixrara.ixnovia.model.ContactInfo;

import java.util.List;
import java.util.TimerTask;

/**
 * Task for service dealing with timeout.
 *
 */
class DealTimeoutTask extends TimerTask {

    final CheckSmsAhImpl manager;
    final String key;
    final ContactInfo business;
    /**
     * Read when the timer fires, so text appended up to that moment becomes the listener message.
     */
    final StringBuilder log;

    DealTimeoutTask(CheckSmsAhImpl managerAh, String key, ContactInfo contactInfo, StringBuilder sb) {
        this.manager = managerAh;
        this.key = key;
        this.business = contactInfo;
        this.log = sb;
    }

    @Override
    public void run() {
        manager.bizTimes.remove(key);
        manager.bizKeys.remove(business.getDescription());
        manager.bizKeys.remove(business.getWebsite());
        manager.bizTasks.remove(business);
        // BusinessRetryThread receives this task and is started only when both rank and duration
        // are positive.
        if (business.getRank() > 0) {
            manager.dataStore.updateBusinessStatus(business.getRank(), 4);
            if (business.getDuration() > 0) {
                new BusinessRetryThread(this).start();
            }
        }
        if (manager.resultListeners != null && manager.resultListeners.size() > 0) {
            for (ResultListener rl : (List<ResultListener>) manager.resultListeners) {
                rl.onOrderResult(business, "办理业务超时", log.toString(), false);
            }
        }
    }
}
