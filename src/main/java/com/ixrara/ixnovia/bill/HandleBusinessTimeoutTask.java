/*
 * Timer task that ends a business order pending in CheckSmsGdImpl once its time runs out. It
 * removes the order from the owner's phone, keyword and task maps. A positive rank is set to
 * status 4 in the data store, and a positive server order id is reported through
 * HandleBusinessTimeoutThread. All result listeners then get a failed result with the log.
 */
package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.ResultListener;
import com.ixrara.ixnovia.model.ContactInfo;

import java.util.TimerTask;

/**
 * 业务办理超时任务
 * @see CheckSmsGdImpl
 *
 */
class HandleBusinessTimeoutTask extends TimerTask {
	HandleBusinessTimeoutTask(final CheckSmsGdImpl owner,
			final String tel,
			final ContactInfo rateItem,
			final StringBuilder logs) {
		this.owner = owner;
		phone = tel;
		business = rateItem;
		log = logs;
	}
	
	public void run() {
		
		owner.bizTimes.remove(phone);
		// The business may be registered under its description and its website, so both keyword
		// entries are removed.
		owner.bizKeywordTimes.remove(business.getDescription());
		owner.bizKeywordTimes.remove(business.getWebsite());
		owner.bizTasks.remove(business);
		if (business.getRank() > 0) {
			owner.dataStore.updateBusinessStatus(business.getRank(),
					4);
			if (business.getDuration() > 0) {
				// The server report runs on a separate thread so the timer thread is not held by
				// the api client call.
				new HandleBusinessTimeoutThread(this).start();
			}
		}
		// 通知办理超时
		if (owner.resultListeners != null && owner.resultListeners.size() > 0) {
			for (ResultListener callback : owner.resultListeners) {
				callback.onOrderResult(business, "办理业务超时",
						log.toString(), false);
			}
		}
	}
	
	CheckSmsGdImpl owner;
	private String phone;
	ContactInfo business;
	private StringBuilder log;
}
