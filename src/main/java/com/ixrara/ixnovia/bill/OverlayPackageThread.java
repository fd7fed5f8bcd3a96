package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.BaseSmsChecker;

/**
 * Started after an overlay package (叠加包, 加油包) was ordered: once the carrier has had time to
 * add it, asks again what is left of the package, so that the added resources show.
 */
class OverlayPackageThread extends Thread {

	/** How long the carrier takes to add the package. */
	static final long SETTLE_TIME = 60000L;

	final BaseSmsChecker checker;

	OverlayPackageThread(BaseSmsChecker checker) {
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
		// A stored reply older than 10 s predates the package, so the query goes out again.
		checker.queryFreeUsage(10000L, 600000L);
	}
}
