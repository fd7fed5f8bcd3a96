package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.BaseSmsChecker;

import java.util.TimerTask;

/**
 * Ends the wait for the business list (check type 5), which some carriers send in more than one
 * SMS: when the rest has not come in time, the check is closed with what arrived, and the checker
 * drops the parts it kept.
 */
class BizListTimeoutTask extends TimerTask {

	/** Check type of the business list. */
	private static final int TYPE_BIZ_LIST = 5;

	private final BaseSmsChecker checker;
	/** Kind of SMS recorded as the end of the check. */
	private final int status;

	/**
	 * @param status the kind of SMS that brought the first part, recorded when the check closes
	 */
	BizListTimeoutTask(BaseSmsChecker checker, int status) {
		this.checker = checker;
		this.status = status;
	}

	@Override
	public void run() {
		Long token;
		synchronized (checker.pendingMap) {
			token = checker.checkStartTimes.get(TYPE_BIZ_LIST);
			checker.checkStartTimes.remove(TYPE_BIZ_LIST);
		}
		if (token != null) {
			checker.removeTask(token.longValue(), status);
		}
		checker.dropRequest(TYPE_BIZ_LIST, null, null, null);
	}
}
