/*
 * Timeout for a business unsubscribe in FujianSmsChecker that knows only the business name. When
 * the check type still maps to this task's token, it notifies callbacks, clears the start time and
 * payload, removes the name from unsubscribeTimes and drops the first queued unsubscribe request.
 */
package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.SyncTimeoutTask;

/**
 * 业务退订超时任务
 * @see FujianSmsChecker
 *
 */
class UnsubscribeTimeoutTask extends SyncTimeoutTask {
	UnsubscribeTimeoutTask(final FujianSmsChecker owner, final int trackId, final String name) {
		super(owner, trackId);
		this.owner = owner;
		businessName = name;
	}

	@Override
	public void run() {
		long startTime = owner.checkStartTimes.get(
				checkType, -1L);

		if (startTime != -1 && startTime == expectedToken) {
			owner.notifyCallbacks(checkType,
					"退订业务超时,业务："
							+ businessName + " 退订不成功，请您稍后再试!");
			owner.checkStartTimes.remove(checkType);
			owner.pendingPayloads.remove(checkType);
			owner.unsubscribeTimes.remove(businessName);
			// The size check keeps remove(0) from throwing on an empty list.
			if (owner.unsubscribeRequests.size() > 0) {
				owner.unsubscribeRequests.remove(0);
			}
		}
	}
	
	private FujianSmsChecker owner;
	private String businessName;
}
