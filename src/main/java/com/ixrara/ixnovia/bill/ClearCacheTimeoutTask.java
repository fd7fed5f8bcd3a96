package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.QueryTimeoutTask;

/**
 * Timeout of CheckSmsTjImpl's business list query, whose reply comes in two SMS: when no reply
 * ends the query in time, the first part kept so far is dropped as well, so that the next query
 * does not join it to its own reply.
 */
class ClearCacheTimeoutTask extends QueryTimeoutTask {

	private final CheckSmsTjImpl manager;

	ClearCacheTimeoutTask(CheckSmsTjImpl manager, int type) {
		super(manager, type);
		this.manager = manager;
	}

	@Override
	public void run() {
		// Only while this query is still the pending one of its type.
		if (manager.checkStartTimes.get(checkType, -1L) == expectedToken) {
			manager.pendingBizSms = null;
		}
		super.run();
	}
}
