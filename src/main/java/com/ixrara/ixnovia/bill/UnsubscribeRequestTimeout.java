package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.SyncTimeoutTask;
import com.ixrara.ixnovia.model.ContactInfo;

/**
 * Unlike UnsubscribeTimeout2, this removes the exact request it was built with and clears
 * unsubscribeStartTimes.
 */
class UnsubscribeRequestTimeout extends SyncTimeoutTask {

	final CheckSmsSdImpl manager;
	final String businessName;
	final ContactInfo request;
	
	UnsubscribeRequestTimeout(CheckSmsSdImpl manager,int checkType,String businessName,ContactInfo request) {
		super(manager, checkType);
		this.manager = manager;
		this.businessName = businessName;
		this.request = request;
	}

	@Override
	public void run() {
		Long expectedToken = manager.checkStartTimes.get(checkType, -1l);
		// -1 means no token is stored, so a stale or repeated run does nothing.
		if(expectedToken!=-1 && expectedToken==this.expectedToken){
			manager.notifyCallbacks(checkType, "退订业务超时" + ","
					+ "业务：" + businessName + " 退订不成功，请您稍后再试!");
			manager.checkStartTimes.remove(checkType);
			manager.pendingPayloads.remove(checkType);
			manager.cancelTimes.remove(businessName);
			manager.cancelTasks.remove(request);
		}
	}

}
