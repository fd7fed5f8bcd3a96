package com.ixrara.ixnovia.bill;

/**
 * Tells the server, off the Timer thread, that the timed-out order of a DealTimeoutTask ended with
 * code 4.
 */
class BusinessRetryThread extends Thread {

	final DealTimeoutTask task;

	BusinessRetryThread(DealTimeoutTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		task.manager.apiClient.updateOrderStatus(task.business.getDuration(), 4);
	}
}
