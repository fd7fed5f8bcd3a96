package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.BaseSmsChecker;
import com.ixrara.ixnovia.data.SyncTimeoutTask;
import com.ixrara.ixnovia.model.RecordInfo;

/**
 * 更换套餐超时。
 *
 */
class ChangePackageTimeoutTask extends SyncTimeoutTask {
	final BaseSmsChecker manager;
	final String tariffName;
	final RecordInfo tariffRecord;

	ChangePackageTimeoutTask(BaseSmsChecker manager, int type, String tariffName,
			RecordInfo info) {
		super(manager, type);
		this.manager = manager;
		this.tariffName = tariffName;
		this.tariffRecord = info;
	}

	/** A change whose queue key is the package's title. */
	ChangePackageTimeoutTask(BaseSmsChecker manager, int type, RecordInfo info) {
		this(manager, type, info.getTitle(), info);
	}

	@Override
	public void run() {
		// Acts only if a token is stored for this type (-1 means none) and it equals this task's
		// own. A timeout left over from an earlier request does nothing.
		long expectedToken = manager.checkStartTimes.get(checkType, -1L);
		if (expectedToken != -1L && expectedToken == this.expectedToken) {
			manager.notifyCallbacks(checkType, "更换资费套餐超时,更换资费套餐："
					+ tariffName + " 超时，请您稍后再试!");
			manager.checkStartTimes.remove(checkType);
			manager.pendingPayloads.remove(checkType);
			manager.dropRequest(checkType, tariffName, null, tariffRecord);
			
			// 更新处理状态
			manager.dataStore.updatePackageChangeStatus(tariffRecord.getRecordId(), -2);
			manager.removeTask(this.expectedToken, -2);
		}
	}
}
