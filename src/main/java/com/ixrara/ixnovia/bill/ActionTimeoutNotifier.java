/*
 * Background thread that sends order status 4 for a timed-out business, using the business's
 * duration value.
 */
package com.ixrara.ixnovia.bill;

class ActionTimeoutNotifier extends Thread {

    final ActionTimeoutTask task;

    ActionTimeoutNotifier(ActionTimeoutTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.manager.apiClient.updateOrderStatus(task.business.getDuration(), 4);
    }
}
