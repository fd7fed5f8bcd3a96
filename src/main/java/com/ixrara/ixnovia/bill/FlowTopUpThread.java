package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.BaseSmsChecker;

/**
 * Started after a data top-up or overlay pack (流量加油包, 叠加包) was ordered: once the carrier has
 * had time to add it, asks again what is left of the package, so that the new data shows.
 */
class FlowTopUpThread extends Thread {

	/** How long the carrier takes to add the pack to the package. */
	static final long SETTLE_TIME = 60000L;

	final BaseSmsChecker checker;

	FlowTopUpThread(BaseSmsChecker checker) {
		this.checker = checker;
		setDaemon(true);
	}

	@Override
	public void run() {
		try {
			Thread.sleep(SETTLE_TIME);
		} catch (InterruptedException e) {
			return;
		}
		// A stored reply older than 10 s predates the pack, so the query goes out again.
		checker.queryFreeUsage(10000L, 600000L);
	}
}
