/*
 * Reports status 4 on a separate thread for the order of a BusinessTimeoutTask2.
 */
package com.ixrara.ixnovia.bill;

class ReportTimeoutThread extends Thread {
    final BusinessTimeoutTask2 task;

    ReportTimeoutThread(BusinessTimeoutTask2 task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.controller.apiClient.updateOrderStatus(this.task.business.getDuration(), 4);
    }
}
