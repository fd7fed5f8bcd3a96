package com.ixrara.ixnovia.bill;

class BusinessTimeoutRetryThread3 extends Thread {

	final BusinessTimeoutTask8 task;
	
	BusinessTimeoutRetryThread3(BusinessTimeoutTask8 task) {
		super();
		this.task = task;
	}

	@Override
	public void run() {
		// Reports status 4, the same value BusinessTimeoutTask8 just set as the order state.
		task.manager.apiClient.updateOrderStatus(task.request.getDuration(), 4);
	}

}
