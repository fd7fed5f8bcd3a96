/*
 * Timeout for a fee plan change that works with any BaseSmsChecker. It acts only while the owner's
 * start time for its check type still equals this task's token. Then it notifies callbacks with
 * the plan name, clears the start time and payload, has the owner drop the request by check type
 * and name, and marks the stored record -2.
 */
package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.BaseSmsChecker;
import com.ixrara.ixnovia.data.SyncTimeoutTask;
import com.ixrara.ixnovia.model.RecordInfo;

/**
 * 套餐变更超时任务
 * @see FujianSmsChecker
 *
 */
class PackageChangeTimeoutTask extends SyncTimeoutTask {
	PackageChangeTimeoutTask(final BaseSmsChecker owner, final int trackId, final String title, final RecordInfo plan) {
		super(owner, trackId);
		this.owner = owner;
		planName = title;
		this.plan = plan;
	}

	@Override
	public void run() {
		long startTime = owner.checkStartTimes.get(
				checkType, -1L);

		// -1 means nothing is pending; a different time means a later change replaced this one, so
		// the old timer must not cancel it.
		if (startTime != -1 && startTime == expectedToken) {
			owner.notifyCallbacks(checkType,
					"更换资费套餐超时,更换资费套餐："
							+ planName +" 超时，请您稍后再试!");
			owner.checkStartTimes.remove(checkType);
			owner.pendingPayloads.remove(checkType);
			owner.dropRequest(checkType, planName, null, plan);
			owner.dataStore.updatePackageChangeStatus(plan.getRecordId(),
					-2);
		}
	}
	
	private BaseSmsChecker owner;
	private String planName;
	private RecordInfo plan;
}
