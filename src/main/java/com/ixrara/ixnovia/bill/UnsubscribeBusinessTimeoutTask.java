/*
 * Timeout for a business unsubscribe made through FujianSmsChecker. If the owner still holds this
 * task's start token for the check type, it reports that the unsubscribe failed, clears the start
 * time and payload, and removes the business name and object from bizExitTimes and
 * unsubscribeRequests.
 */
package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.SyncTimeoutTask;
import com.ixrara.ixnovia.model.ContactInfo;

/**
 * 业务退订超时任务
 * @see FujianSmsChecker
 *
 */
class UnsubscribeBusinessTimeoutTask extends SyncTimeoutTask {
	UnsubscribeBusinessTimeoutTask(final FujianSmsChecker owner, final int trackId,
			final String name, final ContactInfo business) {
		super(owner, trackId);
		this.owner = owner;
		businessName = name;
		this.business = business;
	}

	@Override
	public void run() {
		long startTime = owner.checkStartTimes.get(
				checkType, -1L);

		// A missing start time (-1) or a newer token means the unsubscribe already ended or was
		// restarted.
		if (startTime != -1 && startTime == expectedToken) {
			owner.notifyCallbacks(checkType,
					"退订业务超时,业务："
							+ businessName + " 退订不成功，请您稍后再试!");
			owner.checkStartTimes.remove(checkType);
			owner.pendingPayloads.remove(checkType);
			owner.bizExitTimes.remove(businessName);
			owner.unsubscribeRequests.remove(business);
		}
	}
	
	private FujianSmsChecker owner;
	private String businessName;
	private ContactInfo business;
}
