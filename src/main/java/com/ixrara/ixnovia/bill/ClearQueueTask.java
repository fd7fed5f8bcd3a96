/*
 * On firing, discards every pending free resource held by the GzTrafficSmsChecker, without any
 * token test.
 */
package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.SyncTimeoutTask;

class ClearQueueTask extends SyncTimeoutTask {

	final GzTrafficSmsChecker controller;

	ClearQueueTask(GzTrafficSmsChecker controller, int type) {
		super(controller, type);
		this.controller = controller;
	}

	@Override
	public void run() {
		controller.pendingFreeResources.clear();
	}
}
