package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.ResultListener;
import com.ixrara.ixnovia.model.ContactInfo;

import java.util.TimerTask;

/**
 * Business-request timeout with no originTime check. Once run, it always drops the task and sends
 * listeners the collected log.
 */
class HandleOuterTimeoutTask extends TimerTask {

    final NxSmsChecker owner;
    final String key;
    final ContactInfo order;
    final StringBuilder log;

    HandleOuterTimeoutTask(NxSmsChecker owner, String key, ContactInfo order, StringBuilder log) {
        this.owner = owner;
        this.key = key;
        this.order = order;
        this.log = log;
    }

    @Override
    public void run() {
        owner.bizTimes.remove(key);
        owner.pendingBizs.remove(order);
        owner.keywordTimes.remove(order.getDescription());
        owner.keywordTimes.remove(order.getWebsite());
        // Only a positive rank is marked failed with 4. A positive duration (bpId) also triggers
        // openBiz with 4.
        if (order.getRank() > 0) {
            owner.dataStore.updateBusinessStatus(order.getRank(), 4);
            if (order.getDuration() > 0) {
                // The network call runs on its own thread so the single Timer thread is not
                // blocked.
                new HandleOuterTimeoutThread(this).start();
            }
        }
        if (owner.resultListeners != null && owner.resultListeners.size() > 0) {
            for (ResultListener listener : owner.resultListeners) {
                listener.onOrderResult(order, "办理业务超时", log.toString(), false);
            }
        }
    }
}
