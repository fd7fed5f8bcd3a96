/*
 * Timeout task that empties GzTrafficSmsChecker's pending free resources whenever it fires, with
 * no token check.
 */
package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.SyncTimeoutTask;

class ClearHistoryTask extends SyncTimeoutTask {

	final GzTrafficSmsChecker controller;

	ClearHistoryTask(GzTrafficSmsChecker controller, int type) {
		super(controller, type);
		this.controller = controller;
	}

	@Override
	public void run() {
		controller.pendingFreeResources.clear();
	}
}
