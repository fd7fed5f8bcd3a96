package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.ResultListener;
import com.ixrara.ixnovia.model.ContactInfo;

import java.util.List;
import java.util.TimerTask;

/**
 * 办理业务超时: no result came for the business order; the order is dropped, its record marked 4
 * and the listeners get the prepared notice.
 */
class BusinessTimeoutTask6 extends TimerTask {
	final JsSmsChecker manager;
	final String key;
	final ContactInfo business;
	final StringBuilder message;

	BusinessTimeoutTask6(JsSmsChecker manager, String key, ContactInfo business, StringBuilder message) {
		this.manager = manager;
		this.key = key;
		this.business = business;
		this.message = message;
	}

	@Override
	public void run() {
		manager.taskTimes.remove(key);
		manager.handleTasks.remove(business);
		manager.taskKeys.remove(business.getDescription());
		manager.taskKeys.remove(business.getWebsite());
		if (business.getRank() > 0) {
			manager.dataStore.updateBusinessStatus(business.getRank(), 4);
			if (business.getDuration() > 0) {
				// The server is told on its own thread, which keeps the timer thread free.
				new ReportStatusThread(manager, business, 4).start();
			}
		}
		if (manager.resultListeners != null && manager.resultListeners.size() > 0) {
			for (ResultListener listener : (List<ResultListener>) manager.resultListeners) {
				listener.onOrderResult(business, "办理业务超时", message.toString(), false);
			}
		}
	}
}
