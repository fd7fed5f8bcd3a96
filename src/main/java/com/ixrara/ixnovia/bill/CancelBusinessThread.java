/*
 * Thread that sends one business order's status to the server away from the caller's thread. It
 * passes the id read from getDuration and the code given as duration, which is sent as the status.
 */
package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.model.ContactInfo;

/**
 * 异步更新业务订单状态
 * @see FujianSmsChecker
 *
 */
class CancelBusinessThread extends Thread {
	CancelBusinessThread(final FujianSmsChecker owner, final ContactInfo business, final int duration) {
		this.owner = owner;
		this.business = business;
		this.duration = duration;
	}
	
	public void run() {
		this.owner.apiClient.updateOrderStatus(business.getDuration(), duration);
	}

	private FujianSmsChecker owner;
	private ContactInfo business;
	private int duration;
}
