package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.SyncTimeoutTask;
import com.ixrara.ixnovia.model.RecordInfo;

class ChangePlanTimeout2 extends SyncTimeoutTask {

	final ShanghaiSmsChecker manager;
	final RecordInfo plan;
	
	ChangePlanTimeout2(ShanghaiSmsChecker manager,int checkType,RecordInfo plan) {
		super(manager, checkType);
		this.manager = manager;
		this.plan = plan;
	}

	@Override
	public void run() {
		Long expectedToken = manager.checkStartTimes.get(checkType, -1l);
		// -1 means no token is stored for checkType, so an outdated timeout does nothing.
		if(expectedToken!=-1 && expectedToken==this.expectedToken){
			manager.notifyCallbacks(checkType, "更换资费套餐超时" + ","
					+ "更换资费套餐：" + plan.getTitle() + " 超时，请您稍后再试!");
			manager.checkStartTimes.remove(checkType);
			manager.pendingPayloads.remove(checkType);
			// Start time is keyed by plan title here, while ChangePlanTimeoutSh keys it by planId.
			manager.changeStartTimes.remove(plan.getTitle());
			manager.changeTasks.remove(plan);
			// The plan's count identifies the entry that is set to state -2.
			manager.dataStore.updatePackageChangeStatus(plan.getRecordId(), -2);
		}
	}

}
