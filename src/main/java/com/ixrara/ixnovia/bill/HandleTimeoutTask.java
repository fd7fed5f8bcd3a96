package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.ResultListener;
import com.ixrara.ixnovia.model.ContactInfo;

import java.util.TimerTask;

/**
 * Business-request timeout with no originTime check. Once run, it always drops the task and sends
 * listeners the collected log.
 */
class HandleTimeoutTask extends TimerTask {

    final LnSmsChecker checker;
    final String key;
    final ContactInfo order;
    final StringBuilder log;

    HandleTimeoutTask(LnSmsChecker checker, String key, ContactInfo order, StringBuilder log) {
        this.checker = checker;
        this.key = key;
        this.order = order;
        this.log = log;
    }

    @Override
    public void run() {
        checker.bizTaskTimes.remove(key);
        checker.senderTimes.remove(order.getDescription());
        checker.senderTimes.remove(order.getWebsite());
        checker.bizTasks.remove(order);
        // Only a positive rank is marked failed with 4. A positive duration (bpId) also triggers
        // openBiz with 4.
        if (order.getRank() > 0) {
            checker.dataStore.updateBusinessStatus(order.getRank(), 4);
            if (order.getDuration() > 0) {
                // A separate thread keeps the network call off the single Timer thread, which
                // would otherwise delay other tasks.
                new HandleTimeoutThread(this).start();
            }
        }
        if (checker.resultListeners != null && checker.resultListeners.size() > 0) {
            for (ResultListener listener : checker.resultListeners) {
                listener.onOrderResult(order, "办理业务超时", log.toString(), false);
            }
        }
    }
}
