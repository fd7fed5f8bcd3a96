package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.SyncTimeoutTask;
import com.ixrara.ixnovia.model.RecordInfo;

/**
 * 延时消息。
 *
 */
class ChangeTariffRecordTimeoutTask extends SyncTimeoutTask {
	final YunnanBizChecker manager;
	final RecordInfo tariffRecord;

	ChangeTariffRecordTimeoutTask(YunnanBizChecker manager, int type,
			RecordInfo tariffRecord) {
		super(manager, type);
		this.manager = manager;
		this.tariffRecord = tariffRecord;
	}

	@Override
	public void run() {
		long expectedToken = manager.checkStartTimes.get(checkType, -1L);
		// Cleanup needs a stored token (not -1) equal to this task's. Here the record's title is
		// the key removed from the time map.
		if (expectedToken != -1L && expectedToken == this.expectedToken) {
			manager.notifyCallbacks(checkType, "更换资费套餐超时,更换资费套餐："
					+ tariffRecord.getTitle() + " 超时，请您稍后再试!");
			manager.checkStartTimes.remove(checkType);
			manager.pendingPayloads.remove(checkType);
			manager.changePackageTimes.remove(tariffRecord.getTitle());
			manager.changePackageItems.remove(tariffRecord);
			
			// 更新处理状态
			manager.dataStore.updatePackageChangeStatus(tariffRecord.getRecordId(), -2);
		}
	}

}
