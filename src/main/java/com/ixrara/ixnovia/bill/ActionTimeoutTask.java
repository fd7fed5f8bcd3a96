/*
 * TimerTask that runs when a ShxSmsChecker business order has not finished in time. It removes the
 * order's entries from the checker's shared maps, marks the stored record with status 4, and sends
 * a timeout message to every registered result listener. The remote status update runs on a
 * separate ActionTimeoutNotifier thread, so the timer thread does not wait on the network.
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
class ActionTimeoutTask extends TimerTask {

    final ShxSmsChecker manager;
    final String key;
    final ContactInfo business;
    /**
     * Read only when the timer fires, so any text appended before then becomes the message body
     * sent to listeners.
     */
    final StringBuilder log;

    ActionTimeoutTask(ShxSmsChecker checker, String key, ContactInfo contactInfo, StringBuilder sb) {
        this.manager = checker;
        this.key = key;
        this.business = contactInfo;
        this.log = sb;
    }

    @Override
    public void run() {
        manager.bizTaskTimes.remove(key);
        manager.senderPrefixes.remove(business.getDescription());
        manager.senderPrefixes.remove(business.getWebsite());
        manager.handleTasks.remove(business);
        // A rank of 0 or less skips both updates. Duration is set to the server's bpId when an
        // open succeeds, so an order whose bpId came back as -1 gets no remote update.
        if (business.getRank() > 0) {
            manager.dataStore.updateBusinessStatus(business.getRank(), 4);
            if (business.getDuration() > 0) {
                new ActionTimeoutNotifier(this).start();
            }
        }
        if (manager.resultListeners != null && manager.resultListeners.size() > 0) {
            // Unchecked cast: an element that is not a ResultListener throws ClassCastException
            // here.
            for (ResultListener rl : (List<ResultListener>) manager.resultListeners) {
                rl.onOrderResult(business, "办理业务超时", log.toString(), false);
            }
        }
    }
}
