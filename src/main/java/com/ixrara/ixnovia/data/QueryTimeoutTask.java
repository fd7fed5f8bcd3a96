package com.ixrara.ixnovia.data;

/**
 * Timeout of a query SMS sent with BaseSmsChecker.sendSms. While its token is still the newest of
 * its type, it ends the check and tells the listeners that no reply came.
 */
public class QueryTimeoutTask extends SyncTimeoutTask {

	final BaseSmsChecker owner;

	public QueryTimeoutTask(BaseSmsChecker owner, int checkType) {
		super(owner, checkType);
		this.owner = owner;
	}

	@Override
	public void run() {
		synchronized (owner.pendingMap) {
			Long current = owner.checkStartTimes.get(checkType);
			if (current == null || current.longValue() != expectedToken) {
				return;
			}
			owner.checkStartTimes.remove(checkType);
			owner.pendingPayloads.remove(checkType);
		}
		owner.removeTask(expectedToken, -2);
		owner.notifyCallbacks(checkType, "查询超时,请您稍后再试!");
	}
}
