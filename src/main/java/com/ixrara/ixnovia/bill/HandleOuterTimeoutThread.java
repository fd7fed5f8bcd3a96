package com.ixrara.ixnovia.bill;

/**
 * Calls openBiz with the timed-out order's duration and code 4 outside the Timer thread.
 */
class HandleOuterTimeoutThread extends Thread {
    final HandleOuterTimeoutTask task;

    HandleOuterTimeoutThread(HandleOuterTimeoutTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.owner.apiClient.updateOrderStatus(task.order.getDuration(), 4);
    }
}
