package com.ixrara.ixnovia.data;

import java.util.TimerTask;

/**
 * Timeout of one SMS request of a checker. The task is made when the request is sent, and its
 * token is the checker's newToken(): the time it was made, and above every earlier token. The
 * checker that schedules it stores that token as the newest one for checkType; when the task
 * runs, a stored token other than expectedToken means a newer request of the same type has
 * replaced this one, and the task does nothing.
 */
public abstract class SyncTimeoutTask extends TimerTask {

	/** Kind of request this timeout guards (business, cancel, package change, exchange, ...). */
	protected final int checkType;

	/** Token of the request: the time this task was made, unique within its checker. */
	protected final long expectedToken;

	/**
	 * @param checker the checker that sends the request and schedules this task
	 * @param checkType the kind of request
	 */
	protected SyncTimeoutTask(BaseSmsChecker checker, int checkType) {
		this.checkType = checkType;
		this.expectedToken = checker.newToken();
	}
}
