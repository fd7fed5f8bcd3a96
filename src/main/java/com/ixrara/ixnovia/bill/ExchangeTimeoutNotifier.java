/*
 * Background thread, started by ExchangeTimeoutTask, that sends status 4 for the timed-out
 * business's duration value.
 */
package com.ixrara.ixnovia.bill;

class ExchangeTimeoutNotifier extends Thread {

    final ExchangeTimeoutTask task;

    ExchangeTimeoutNotifier(ExchangeTimeoutTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.manager.apiClient.updateOrderStatus(task.business.getDuration(), 4);
    }
}
