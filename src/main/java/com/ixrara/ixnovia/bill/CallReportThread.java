/*
 * Sends, on its own thread, the order status code `type` for one contact to the API client. The
 * order id is the contact's duration value, which the open-service threads fill with the server's
 * bpId.
 */
package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.model.ContactInfo;

class CallReportThread extends Thread {

	private ContactInfo info;
	private int type;

	CallReportThread(CheckSmsXjImpl outer, ContactInfo c, int t) {
		this.manager = outer;
		this.info = c;
		this.type = t;
	}

	@Override
	public void run() {
		manager.apiClient.updateOrderStatus(info.getDuration(), type);
	}
	
	private CheckSmsXjImpl manager;
}
