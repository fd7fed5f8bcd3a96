package com.ixrara.ixnovia.bill;

/**
 * Calls openBiz with the timed-out order's duration and code 4 outside the Timer thread.
 */
class HandleTimeoutThread extends Thread {
    final HandleTimeoutTask task;

    HandleTimeoutThread(HandleTimeoutTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.checker.apiClient.updateOrderStatus(task.order.getDuration(), 4);
    }
}
