package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.SyncTimeoutTask;
import com.ixrara.ixnovia.model.RecordInfo;

/**
 * 更换资费套餐超时: the change of plan got no reply in time; its record is marked -2.
 */
class PackageChangeNameRecordTimeout extends SyncTimeoutTask {
	final JsSmsChecker manager;
	final String planName;
	final RecordInfo plan;

	PackageChangeNameRecordTimeout(JsSmsChecker manager, int type, String planName, RecordInfo plan) {
		super(manager, type);
		this.manager = manager;
		this.planName = planName;
		this.plan = plan;
	}

	/** A change whose name is the plan's title. */
	PackageChangeNameRecordTimeout(JsSmsChecker manager, int type, RecordInfo plan) {
		this(manager, type, plan.getTitle(), plan);
	}

	@Override
	public void run() {
		// Acts only while this request is still the pending one of its type.
		long token = manager.checkStartTimes.get(checkType, -1L);
		if (token != -1L && token == expectedToken) {
			manager.notifyCallbacks(checkType, "更换资费套餐超时,更换资费套餐：" + planName + " 超时，请您稍后再试!");
			manager.checkStartTimes.remove(checkType);
			manager.pendingPayloads.remove(checkType);
			manager.packageTimes.remove(planName);
			manager.packageTasks.remove(plan);
			manager.removeTask(expectedToken, -2);
			manager.dataStore.updatePackageChangeStatus(plan.getRecordId(), -2);
		}
	}
}
