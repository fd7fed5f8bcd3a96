package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.model.ContactInfo;

class BusinessRequestThread extends Thread {

	final CheckSmsSdImpl manager;
	final ContactInfo request;
	final int type;
	
	BusinessRequestThread(CheckSmsSdImpl manager,ContactInfo request,int type) {
		super();
		this.manager = manager;
		this.request = request;
		this.type = type;
	}

	@Override
	public void run() {
		// Reports the task id that the submit thread stored via setDuration, together with the
		// given status type.
		manager.apiClient.updateOrderStatus(request.getDuration(), type);
	}

}
