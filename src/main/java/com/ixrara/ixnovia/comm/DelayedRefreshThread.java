/*
 * Runs after a successful cancellation: it waits 30 seconds, then asks checkSms to reload the
 * business list.
 */
package com.ixrara.ixnovia.comm;

class DelayedRefreshThread extends Thread {
	final ServiceCallback parent;

	DelayedRefreshThread(ServiceCallback parent) {
		this.parent = parent;
	}

	@Override
	public void run() {
		try {
			Thread.sleep(30000L);
		} catch (InterruptedException e) {
		}
		parent.service.checkSms.queryBizList(10000L, 600000L);
	}
}
