package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.SyncTimeoutTask;
import com.ixrara.ixnovia.model.RecordInfo;

/**
 * 更换资费套餐超时: the change of plan (named as the user chose it) got no reply in time.
 */
class ChangeFeePlanTimeout extends SyncTimeoutTask {
	final CheckSmsCqImpl manager;
	final String planName;
	final RecordInfo tariffRecord;

	ChangeFeePlanTimeout(CheckSmsCqImpl manager, int type, String planName, RecordInfo tariffRecord) {
		super(manager, type);
		this.manager = manager;
		this.planName = planName;
		this.tariffRecord = tariffRecord;
	}

	@Override
	public void run() {
		// Acts only while this change is still the pending one of its type.
		long token = manager.checkStartTimes.get(checkType, -1L);
		if (token != -1L && token == expectedToken) {
			manager.notifyCallbacks(checkType, "更换资费套餐超时,更换资费套餐：" + planName + " 超时，请您稍后再试!");
			manager.checkStartTimes.remove(checkType);
			manager.pendingPayloads.remove(checkType);
			manager.changeTimes.remove(planName);
			manager.changeTasks.remove(tariffRecord);
			manager.removeTask(expectedToken, -2);
			manager.dataStore.updatePackageChangeStatus(tariffRecord.getRecordId(), -2);
		}
	}
}
