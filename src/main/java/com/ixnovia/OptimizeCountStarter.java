/*
 * Posted by MainCallbackAdapter.onStart; run starts an OptimizeCountThread, which reaches the
 * activity through this object's callback.
 */
package com.ixnovia;

/**
 * Starts the optimization count check thread.
 */
class OptimizeCountStarter implements Runnable {
    final MainCallbackAdapter callback;

    OptimizeCountStarter(MainCallbackAdapter callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        new OptimizeCountThread(this).start();
    }
}
