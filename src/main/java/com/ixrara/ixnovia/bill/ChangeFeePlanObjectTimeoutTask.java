/*
 * Timeout for a fee plan change made through CheckSmsGdImpl. It acts only while the owner still
 * holds this task's start token for its check type. Then it notifies callbacks with the plan
 * title, clears the check's start time and payload, removes the plan from packageTimes and
 * packageTasks, and sets the stored record to -2.
 */
package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.SyncTimeoutTask;
import com.ixrara.ixnovia.model.RecordInfo;

/**
 * 套餐变更超时任务
 * @see CheckSmsGdImpl
 *
 */
class ChangeFeePlanObjectTimeoutTask extends SyncTimeoutTask {
	ChangeFeePlanObjectTimeoutTask(final CheckSmsGdImpl owner, final int trackId, final RecordInfo plan) {
		super(owner, trackId);
		this.owner = owner;
		this.plan = plan;
	}

	@Override
	public void run() {
		long startTime = owner.checkStartTimes.get(
				checkType, -1L);

		// A missing entry (-1) or a different start time means the check already ended or was
		// restarted, so a stale timer changes nothing.
		if (startTime != -1 && startTime == expectedToken) {
			owner.notifyCallbacks(checkType,
					"更换资费套餐超时,更换资费套餐："
							+ plan.getTitle() +" 超时，请您稍后再试!");
			owner.checkStartTimes.remove(checkType);
			owner.pendingPayloads.remove(checkType);
			owner.packageTimes.remove(plan.getTitle());
			owner.packageTasks.remove(plan);
			owner.dataStore.updatePackageChangeStatus(plan.getRecordId(),
					-2);
		}
	}
	
	private CheckSmsGdImpl owner;
	private RecordInfo plan;
}
