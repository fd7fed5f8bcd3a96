/*
 * Handles a package-change timeout like the title-keyed task, except that the tariff time entry is
 * keyed by the package name passed in separately, not by the record's title; a stale or missing
 * token (default -1) leaves all state untouched.
 */
package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.SyncTimeoutTask;
import com.ixrara.ixnovia.model.RecordInfo;

//变更资费套餐超时任务(根据套餐信息)
class ChangePackageTimeoutWithRuleTask extends SyncTimeoutTask {
	/** 上层业务类 */
	final HunanBusinessChecker manager56;
	/** 资费名称 */
	final String packageName;
	/** 资费信息 */
	final RecordInfo packageInfo;
	
	ChangePackageTimeoutWithRuleTask(HunanBusinessChecker mgr, int id, String name, RecordInfo info) {
		super(mgr, id);
		manager56 = mgr;
		packageName = name;
		packageInfo = info;
	}
	
	@Override
	public void run() {
		long token = (Long) manager56.checkStartTimes.get(checkType, -1l);
		if (token != -1l && token == expectedToken) {
			manager56.notifyCallbacks(checkType, "更换资费套餐超时," +
					"更换资费套餐：" + packageName + " 超时，请您稍后再试!");
			manager56.checkStartTimes.remove(checkType);
			manager56.pendingPayloads.remove(checkType);
			// Removal uses the given name, so it must equal the key used when the entry was added.
			manager56.tariffTimes.remove(packageName);
			manager56.tariffTasks.remove(packageInfo);
			manager56.dataStore.updatePackageChangeStatus(packageInfo.getRecordId(), -2);
		}
	}
}
