package com.ixrara.ixnovia.bill;

/**
 * Runs removeTask for the timed-out task's duration, always with type 4.
 */
class HandleBusinessNotifyThread extends Thread {
	final HandleBusinessTimeoutTask3 task;
	HandleBusinessNotifyThread(HandleBusinessTimeoutTask3 task) {
		this.task = task;
	}
	@Override
	public void run() {
		task.manager.smsChecker.removeTask(task.task.getDuration(), 4);
	}
}
