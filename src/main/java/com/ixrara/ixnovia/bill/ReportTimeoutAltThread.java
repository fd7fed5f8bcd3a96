/*
 * Sends status 4 to the server on its own thread for the order held by a BusinessTimeoutAltTask.
 */
package com.ixrara.ixnovia.bill;

class ReportTimeoutAltThread extends Thread {
    final BusinessTimeoutAltTask task;

    ReportTimeoutAltThread(BusinessTimeoutAltTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.controller.apiClient.updateOrderStatus(this.task.business.getDuration(), 4);
    }
}
