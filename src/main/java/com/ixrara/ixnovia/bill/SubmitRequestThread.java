package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.model.ContactInfo;

/**
 * Calls updateOrderStatus on its own thread, passing the request's duration and the given type.
 */
class SubmitRequestThread extends Thread {
	final YunnanBizChecker manager;
	final ContactInfo request;
	final int type;
	SubmitRequestThread(YunnanBizChecker manager, ContactInfo request, int type) {
		this.manager = manager;
		this.request = request;
		this.type = type;
	}
	@Override
	public void run() {
		manager.apiClient.updateOrderStatus(request.getDuration(), type);
	}
}
