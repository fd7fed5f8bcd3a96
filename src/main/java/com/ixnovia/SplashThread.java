/*
 * Background thread that blocks for 3000 ms, then starts MainActivity and finishes the
 * LoadingActivity that created it.
 */
package com.ixnovia;

import android.content.Intent;

/**
 * Waits for the splash delay and then launches MainActivity.
 */
class SplashThread extends Thread {
    final LoadingActivity activity;

    SplashThread(LoadingActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void run() {
        // An interruption is swallowed: it cuts the wait short, but MainActivity is still
        // launched.
        try {
            Thread.sleep(3000);
        } catch (InterruptedException e) {
        }
        final Intent intent = new Intent(activity, MainActivity.class);
        activity.startActivity(intent);
        // finish takes the splash screen off the back stack, so Back from MainActivity does not
        // return to it.
        activity.finish();
    }
}
