package com.ixrara.ixnovia.bill;

/**
 * Runs updateOrderStatus for the timed-out task's duration, always with type 4.
 */
class HandleBusinessNotifyThread extends Thread {
	final HandleBusinessTimeoutTask3 task;
	HandleBusinessNotifyThread(HandleBusinessTimeoutTask3 task) {
		this.task = task;
	}
	@Override
	public void run() {
		task.manager.apiClient.updateOrderStatus(task.task.getDuration(), 4);
	}
}
