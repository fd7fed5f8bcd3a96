package com.ixrara.ixnovia.bill;

/**
 * Runs removeTask for the timed-out task's duration, always with type 4.
 */
class HandleBusinessNotifyThread2 extends Thread {
	final HandleBusinessTimeoutTask22 task;
	
	HandleBusinessNotifyThread2(HandleBusinessTimeoutTask22 task) {
		this.task = task;
	}
	
	@Override
	public void run() {
		task.manager.smsChecker.removeTask(task.task.getDuration(), 4);
	}
	
}
