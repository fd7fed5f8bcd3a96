/*
 * Clears the checker's pending free-resource collection when run, regardless of the check type or
 * token.
 */
package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.SyncTimeoutTask;

class ClearPendingTask extends SyncTimeoutTask {

	final GzTrafficSmsChecker controller;

	ClearPendingTask(GzTrafficSmsChecker controller, int type) {
		super(controller, type);
		this.controller = controller;
	}

	@Override
	public void run() {
		controller.pendingFreeResources.clear();
	}
}
