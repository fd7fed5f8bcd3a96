package com.ixnovia;

class NotifyBizAdapterTask implements Runnable {
    final BizListLoadThread loader;

    NotifyBizAdapterTask(BizListLoadThread bgthread) {
        loader = bgthread;
    }

    /**
     * Posted to the UI thread after optimizeItems has been filled.
     */
    public void run() {
        loader.fragment.optimizeAdapter.notifyDataSetChanged();
    }
}
