package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.BaseSmsChecker;
import com.ixrara.ixnovia.data.SyncTimeoutTask;
import com.ixrara.ixnovia.model.RecordInfo;

/**
 * 更换资费套餐超时。
 *
 */
class ChangeTariffRecordTimeoutTask2 extends SyncTimeoutTask {
	final BaseSmsChecker manager;
	final RecordInfo tariffRecord;
	private String packageName;

	ChangeTariffRecordTimeoutTask2(BaseSmsChecker manager, int type, RecordInfo tariffRecord) {
		super(manager, type);
		this.manager = manager;
		this.tariffRecord = tariffRecord;
	}

	@Override
	public void run() {
		long expectedToken = manager.checkStartTimes.get(checkType, -1L);
		// Cleanup needs a stored token (not -1) equal to this task's. Here the package name, or else
		// the record's title, is the key removed from the time map.
		if (expectedToken != -1L && expectedToken == this.expectedToken) {
			manager.notifyCallbacks(checkType, "更换资费套餐超时,更换资费套餐："
					+ tariffRecord.getTitle() + " 超时，请您稍后再试!");
			manager.checkStartTimes.remove(checkType);
			manager.pendingPayloads.remove(checkType);
			manager.dropRequest(checkType, packageName != null ? packageName : tariffRecord.getTitle(), null, tariffRecord);
			
			// 更新处理状态
			manager.dataStore.updatePackageChangeStatus(tariffRecord.getRecordId(), -2);
		}
	}

	/** A change whose record carries the package name given apart. */
	ChangeTariffRecordTimeoutTask2(BaseSmsChecker manager, int type, String packageName, RecordInfo tariffRecord) {
		this(manager, type, tariffRecord);
		this.packageName = packageName;
	}
}
