package com.ixrara.ixnovia.bill;

/**
 * Runs updateOrderStatus for the timed-out task's duration, always with type 4.
 */
class HandleBusinessNotifyThread2 extends Thread {
	final HandleBusinessTimeoutTask22 task;
	
	HandleBusinessNotifyThread2(HandleBusinessTimeoutTask22 task) {
		this.task = task;
	}
	
	@Override
	public void run() {
		task.manager.apiClient.updateOrderStatus(task.task.getDuration(), 4);
	}
	
}
