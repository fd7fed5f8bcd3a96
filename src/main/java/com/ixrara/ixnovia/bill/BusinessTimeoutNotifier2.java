/*
 * Background thread, started by BusinessTimeoutTask9, that sends status 4 for the timed-out
 * business's duration value.
 */
package com.ixrara.ixnovia.bill;

class BusinessTimeoutNotifier2 extends Thread {

    final BusinessTimeoutTask9 task;

    BusinessTimeoutNotifier2(BusinessTimeoutTask9 task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.manager.apiClient.updateOrderStatus(task.business.getDuration(), 4);
    }
}
