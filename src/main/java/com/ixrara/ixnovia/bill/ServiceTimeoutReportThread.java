/*
 * Sends status 4 to the server on a background thread for the parent ServiceTimeoutTask's contact.
 * The contact's duration value is used as the order id.
 */
package com.ixrara.ixnovia.bill;

class ServiceTimeoutReportThread extends Thread {

	private ServiceTimeoutTask parent;
	
	ServiceTimeoutReportThread(ServiceTimeoutTask outer) {
		super();
		parent = outer;
	}

	@Override
	public void run() {
		parent.manager.apiClient.updateOrderStatus(parent.info.getDuration(), 4);
	}
}
