package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.SyncTimeoutTask;
import com.ixrara.ixnovia.model.RecordInfo;

class ChangePlanTimeoutSh extends SyncTimeoutTask {

	final ShanghaiSmsChecker manager;
	final String planId;
	final RecordInfo plan;
	
	ChangePlanTimeoutSh(ShanghaiSmsChecker manager,int checkType,String planId,RecordInfo plan) {
		super(manager, checkType);
		this.manager = manager;
		this.planId = planId;
		this.plan = plan;
	}

	@Override
	public void run() {
		Long expectedToken = manager.checkStartTimes.get(checkType, -1l);
		// -1 means nothing is pending for checkType. Only the task holding the current token
		// cleans up.
		if(expectedToken!=-1 && expectedToken==this.expectedToken){
			manager.notifyCallbacks(checkType, "更换资费套餐超时" + ","
					+ "更换资费套餐：" + planId + " 超时，请您稍后再试!");
			manager.checkStartTimes.remove(checkType);
			manager.pendingPayloads.remove(checkType);
			// Keyed by planId, not by the plan title as in ChangePlanTimeout2.
			manager.changeStartTimes.remove(planId);
			manager.changeTasks.remove(plan);
			manager.dataStore.updatePackageChangeStatus(plan.getRecordId(), -2);
		}
	}

}
