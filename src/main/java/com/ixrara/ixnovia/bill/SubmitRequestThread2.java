package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.model.ContactInfo;

/**
 * Calls updateOrderStatus on its own thread, passing the request's duration and the given type.
 */
class SubmitRequestThread2 extends Thread {
	final CheckSmsZjImpl manager;
	final ContactInfo request;
	final int type;
	
	SubmitRequestThread2(CheckSmsZjImpl manager, ContactInfo request, int type) {
		this.manager = manager;
		this.request = request;
		this.type = type;
	}
	
	@Override
	public void run() {
		manager.apiClient.updateOrderStatus(request.getDuration(), type);
	}
}
