/*
 * Fires when a package change has run too long: if the manager's start token for this check type
 * still equals the token this task was armed with, it notifies callbacks, clears the pending
 * entries and stores status -2 for the record.
 */
package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.SyncTimeoutTask;
import com.ixrara.ixnovia.model.RecordInfo;

//变更资费套餐超时任务
class ChangePackageTimeoutTask6 extends SyncTimeoutTask {
	/** 上层业务类 */
	final HunanBusinessChecker manager54;
	/** 资费信息 */
	final RecordInfo packageInfo;
	
	ChangePackageTimeoutTask6(HunanBusinessChecker mgr, int id, RecordInfo info) {
		super(mgr, id);
		manager54 = mgr;
		packageInfo = info;
	}
	
	@Override
	public void run() {
		long token = (Long) manager54.checkStartTimes.get(checkType, -1l);
		// A different token means a newer check has replaced this one, so nothing is cleared.
		if (token != -1l && token == expectedToken) {
			manager54.notifyCallbacks(checkType, "更换资费套餐超时," +
					"更换资费套餐：" + packageInfo.getTitle() + " 超时，请您稍后再试!");
			manager54.checkStartTimes.remove(checkType);
			manager54.pendingPayloads.remove(checkType);
			manager54.tariffTimes.remove(packageInfo.getTitle());
			manager54.tariffTasks.remove(packageInfo);
			manager54.dataStore.updatePackageChangeStatus(packageInfo.getRecordId(), -2);
		}
	}
}
