/*
 * Background thread that sends status 4 for the timed-out business to the server, keyed by its
 * getDuration value.
 */
package com.ixrara.ixnovia.bill;

class BusinessTimeoutThread2 extends Thread {
    final BusinessTimeoutTask4 task;

    BusinessTimeoutThread2(BusinessTimeoutTask4 businessTimeoutTask4) {
        this.task = businessTimeoutTask4;
    }

    @Override
    public void run() {
        this.task.manager.apiClient.updateOrderStatus(this.task.business.getDuration(), 4);
    }
}
