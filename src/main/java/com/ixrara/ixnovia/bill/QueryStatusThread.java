package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.model.ContactInfo;

/**
 * Reports the result status of a business order to the app's server (by the bpId kept as the
 * order's duration), off the thread that read the carrier's reply or ran the timeout.
 */
class QueryStatusThread extends Thread {
	final HanSmsChecker manager;
	final ContactInfo business;
	final int status;

	QueryStatusThread(HanSmsChecker manager, ContactInfo business, int status) {
		this.manager = manager;
		this.business = business;
		this.status = status;
	}

	@Override
	public void run() {
		manager.apiClient.updateOrderStatus(business.getDuration(), status);
	}
}
