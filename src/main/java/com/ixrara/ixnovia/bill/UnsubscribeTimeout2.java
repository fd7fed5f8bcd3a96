package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.SyncTimeoutTask;

class UnsubscribeTimeout2 extends SyncTimeoutTask {

	final CheckSmsSdImpl manager;
	final String businessName;
	
	UnsubscribeTimeout2(CheckSmsSdImpl manager,int checkType,String businessName) {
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
			// After the token is removed, a second run finds -1 and stops.
			manager.checkStartTimes.remove(checkType);
			manager.pendingPayloads.remove(checkType);
			manager.cancelDoneTimes.remove(businessName);
			// Drops the head of the queue, not a named request. The size check keeps remove(0) off
			// an empty list.
			if(manager.cancelTasks.size()>0)
				manager.cancelTasks.remove(0);
		}
	}

}
