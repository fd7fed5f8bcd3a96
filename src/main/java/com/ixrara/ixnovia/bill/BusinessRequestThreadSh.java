package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.model.ContactInfo;

class BusinessRequestThreadSh extends Thread {

	final ShanghaiSmsChecker manager;
	final ContactInfo request;
	final int type;
	
	BusinessRequestThreadSh(ShanghaiSmsChecker manager,ContactInfo request,int type) {
		super();
		this.manager = manager;
		this.request = request;
		this.type = type;
	}

	@Override
	public void run() {
		// Reports the task id kept in the request's duration field, together with the given status
		// type.
		manager.apiClient.updateOrderStatus(request.getDuration(), type);
	}

}
