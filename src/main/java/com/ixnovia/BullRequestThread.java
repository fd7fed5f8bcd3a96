/*
 * Sends a push-message acknowledgement for the given key and type on its own thread, keeping the
 * call off the caller's thread; the result of ackPushMessage is ignored.
 */
package com.ixnovia;

import com.ixrara.ixnovia.widget.ApiClient;

class BullRequestThread extends Thread {
    final BullActivity activity;
    final ApiClient service;
    final String key;
    final int type;

    BullRequestThread(BullActivity a, ApiClient s, String k, int t) {
        activity = a;
        service = s;
        key = k;
        type = t;
    }

    @Override
    public void run() {
        service.ackPushMessage(key, type, 1);
    }
}
