/*
 * Thread that sends status 4 to the server for the host's order, using the id its getDuration
 * returns.
 */
package com.ixrara.ixnovia.bill;

class SubmitThread extends Thread {
	SubmitThread(final BusinessTimeoutTask5 host) {
		this.host = host;
	}
	
	public void run() {
		host.manager.apiClient.updateOrderStatus(host.order.getDuration(), 4);
	}

	private BusinessTimeoutTask5 host;
}
