/*
 * Timer task that gives up on a business order on the hub manager: it frees the order's id, name
 * keys and list entry, marks the stored order as status 4, and tells every result listener that
 * the order timed out.
 */
package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.model.ContactInfo;
import com.ixrara.ixnovia.data.ResultListener;

import java.util.List;
import java.util.TimerTask;

//处理业务超时任务
class HandleBusinessTimeoutTask2 extends TimerTask {
	/** 上层业务类 */
	final CheckSmsHub manager;
	/** 办理的业务编号 */
	final String businessId;
	/** 办理的业务对象 */
	final ContactInfo business;
	/** 信息窗体的内容 */
	final StringBuilder messageBuilder;
	
	HandleBusinessTimeoutTask2(CheckSmsHub mgr, String id, ContactInfo info, StringBuilder message) {
		manager = mgr;
		businessId = id;
		business = info;
		messageBuilder = message;
	}
	
	@Override
	public void run() {
		manager.bizTimes.remove(businessId);
		manager.bizNameTimes.remove(business.getDescription());
		manager.bizNameTimes.remove(business.getWebsite());
		manager.subscribeList.remove(business);
		// Only a positive rank selects a stored record; a positive duration, which holds the bpId
		// saved when the order was opened, means the server knows the order, so a background
		// thread reports status 4 to it.
		if (business.getRank() > 0) {
			manager.dataStore.updateBusinessStatus(business.getRank(), 4);
			if (business.getDuration() > 0) {
				Thread listener = new RetryHandleBusinessThread(this);
				listener.start();
			}
		}
		if (manager.resultListeners != null && manager.resultListeners.size() > 0) {
			for (ResultListener observer : (List<ResultListener>) manager.resultListeners) {
				observer.onOrderResult(business, "办理业务超时", messageBuilder.toString(), false);
			}
		}
	}
}
