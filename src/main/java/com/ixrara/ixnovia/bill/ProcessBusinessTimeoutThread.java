/*
 * Thread that reports status 4 to the server for a timed-out business, using the order id kept in
 * getDuration.
 */
package com.ixrara.ixnovia.bill;

class ProcessBusinessTimeoutThread extends Thread {
	ProcessBusinessTimeoutThread(BusinessTimeoutTask task) {
		this.task = task;
	}
	
	public void run() {
		task.owner.apiClient.updateOrderStatus(task.business.getDuration(), 4);
	}
	
	private BusinessTimeoutTask task;
}
