/*
 * Sends one order-status update on its own thread, using the business's duration field (where the
 * open-business threads store bpId) as the order id.
 */
package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.BaseSmsChecker;
import com.ixrara.ixnovia.model.ContactInfo;

class ReportStatusThread extends Thread {

	final BaseSmsChecker controller;
	final ContactInfo business;
	final int status;

	ReportStatusThread(BaseSmsChecker controller, ContactInfo business, int status) {
		this.controller = controller;
		this.business = business;
		this.status = status;
	}

	@Override
	public void run() {
		controller.apiClient.updateOrderStatus(this.business.getDuration(), this.status);
	}
}
