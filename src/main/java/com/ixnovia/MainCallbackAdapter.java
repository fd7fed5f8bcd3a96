/*
 * Sync listener whose only active callback is onStart; the failure, message and completion
 * callbacks do nothing.
 */
package com.ixnovia;

import com.ixrara.ixnovia.data.SyncListener;

/**
 * SyncListener that starts the optimization count check when started.
 */
class MainCallbackAdapter implements SyncListener {
    final MainActivity activity;

    MainCallbackAdapter(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onStart() {
        // Posts to the main handler instead of working here; OptimizeCountStarter then starts
        // OptimizeCountThread, which does the fetch off the main thread.
        activity.mainHandler.post(new OptimizeCountStarter(this));
    }

    @Override
    public void onFailure(int status, String errorMessage) {
    }

    @Override
    public void onMessage(String message) {
    }

    @Override
    public void onComplete() {
    }
}
