/*
 * TimerTask for a MobileSmsChecker order that did not finish in time. It drops the order's
 * start-time key and task entry, marks the stored record with status 4, and reports the timeout
 * with the collected log to every result listener. The remote update is left to an
 * ExchangeTimeoutNotifier thread.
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
class ExchangeTimeoutTask extends TimerTask {

    final MobileSmsChecker manager;
    final String key;
    final ContactInfo business;
    final StringBuilder log;

    ExchangeTimeoutTask(MobileSmsChecker mobileSmsChecker, String key, ContactInfo business, StringBuilder sb) {
        this.manager = mobileSmsChecker;
        this.key = key;
        this.business = business;
        this.log = sb;
    }

    @Override
    public void run() {
        manager.bizStartTimes.remove(key);
        // Unlike the single-key removal above, this empties bizNumberTimes entirely, including
        // entries for any other order.
        manager.bizNumberTimes.clear();
        manager.orderTasks.remove(business);
        if (business.getRank() > 0) {
            manager.dataStore.updateBusinessStatus(business.getRank(), 4);
            if (business.getDuration() > 0) {
                new ExchangeTimeoutNotifier(this).start();
            }
        }
        if (manager.resultListeners != null && manager.resultListeners.size() > 0) {
            for (ResultListener rl : (List<ResultListener>) manager.resultListeners) {
                rl.onOrderResult(business, "办理业务超时", log.toString(), false);
            }
        }
    }
}
