package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.SyncTimeoutTask;

class UnsubscribeTimeoutSh extends SyncTimeoutTask {

	final ShanghaiSmsChecker manager;
	final String businessName;
	
	UnsubscribeTimeoutSh(ShanghaiSmsChecker manager,int checkType,String businessName) {
		super(manager, checkType);
		this.manager = manager;
		this.businessName = businessName;
	}

	@Override
	public void run() {
		Long expectedToken = manager.checkStartTimes.get(checkType, -1l);
		// -1 means nothing is pending for checkType. A matching token means this timeout is still
		// current.
		if(expectedToken!=-1 && expectedToken==this.expectedToken){
			manager.notifyCallbacks(checkType, "退订业务超时" + ","
					+ "业务：" + businessName + " 退订不成功，请您稍后再试!");
			manager.checkStartTimes.remove(checkType);
			manager.pendingPayloads.remove(checkType);
			manager.unsubscribeSentTimes.remove(businessName);
			// Removes the head of the queue, not a specific request. The size check keeps
			// remove(0) off an empty list.
			if(manager.unsubscribeTasks.size()>0)
				manager.unsubscribeTasks.remove(0);
		}
	}

}
