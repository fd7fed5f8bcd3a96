package com.ixnovia;

class NotifyBizAdapterTask implements Runnable {
    final BizListLoadThread loader;

    NotifyBizAdapterTask(BizListLoadThread bgthread) {
        loader = bgthread;
    }

    /**
     * Posted to the UI thread after the rows are parsed; adds them to optimizeItems there.
     */
    public void run() {
        loader.fragment.optimizeItems.addAll(loader.rows);
        loader.fragment.optimizeAdapter.notifyDataSetChanged();
    }
}
