package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.BaseSmsChecker;

/**
 * Started when the carrier confirms a data top-up or add-on pack (加油包, 叠加包): queries the free
 * usage again, past any stored reply, so that the package's data left includes the pack.
 */
class TopUpThread extends Thread {

	/** How long the query waits for the carrier's reply. */
	private static final long TIMEOUT = 5 * 60 * 1000L;

	private final BaseSmsChecker checker;

	TopUpThread(BaseSmsChecker checker) {
		this.checker = checker;
	}

	@Override
	public void run() {
		checker.queryFreeUsage(0, TIMEOUT);
	}
}
