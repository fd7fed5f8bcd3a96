package com.ixnovia;

import java.util.TimerTask;

/**
 * Resets the backPressed flag.
 */
class ResetFlagTask extends TimerTask {
    final MainActivity activity;

    ResetFlagTask(MainActivity activity) {
        super();
        this.activity = activity;
    }

    /**
     * Runs on the main thread, once the scheduled delay passes.
     */
    @Override
    public void run() {
        activity.backPressed = false;
    }
}
