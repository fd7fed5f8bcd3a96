package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.BaseSmsChecker;
import com.ixrara.ixnovia.model.ContactInfo;

/**
 * Tells the server, off the SMS thread, the state that a business order of a checker reached;
 * the order is known there by its bpId, kept as the business's duration.
 */
class ServiceThread extends Thread {

	final BaseSmsChecker manager;
	final ContactInfo business;
	final int state;

	ServiceThread(BaseSmsChecker manager, ContactInfo business, int state) {
		this.manager = manager;
		this.business = business;
		this.state = state;
	}

	@Override
	public void run() {
		manager.apiClient.updateOrderStatus(business.getDuration(), state);
	}
}
