package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.ResultListener;
import com.ixrara.ixnovia.model.ContactInfo;

import java.util.TimerTask;

/**
 * Ends an order that got no result in time: clears its bookkeeping and reports failure to every
 * listener.
 */
class BusinessTimeoutTask8 extends TimerTask {

	final CheckSmsSdImpl manager;
	final String msgKey;
	final ContactInfo request;
	final StringBuilder msg;
	
	BusinessTimeoutTask8(CheckSmsSdImpl manager,String msgKey, ContactInfo request, StringBuilder msg) {
		super();
		this.manager = manager;
		this.msgKey = msgKey;
		this.request = request;
		this.msg = msg;
	}

	@Override
	public void run() {
		manager.orderTimes.remove(msgKey);
		manager.orderNumbers.clear();
		manager.orderTasks.remove(request);
		if(request.getRank()>0){
			manager.dataStore.updateBusinessStatus(request.getRank(), 4);
			// Duration holds the task id from submitOrder. Only a positive id is reported; a
			// missing bpId left it at -1.
			if(request.getDuration()>0){
				new BusinessTimeoutRetryThread3(this).start();
			}
		}
		if(manager.resultListeners!=null && manager.resultListeners.size()>0){
			for(ResultListener callback:manager.resultListeners){
				callback.onOrderResult(request, "办理业务超时", msg.toString(), false);
			}
		}
	}

}
