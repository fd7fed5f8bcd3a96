package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.ResultListener;
import com.ixrara.ixnovia.model.ContactInfo;

import java.util.TimerTask;

/**
 * 办理业务超时: no result came for the business order; the order is dropped, its record marked 4
 * and the listeners get the prepared notice.
 */
class BusinessTimeoutTask5 extends TimerTask {
	final JilinSmsChecker manager;
	final String key;
	final ContactInfo order;
	final StringBuilder message;

	BusinessTimeoutTask5(JilinSmsChecker manager, String key, ContactInfo business, StringBuilder message) {
		this.manager = manager;
		this.key = key;
		this.order = business;
		this.message = message;
	}

	@Override
	public void run() {
		manager.bizTaskTimes.remove(key);
		manager.bizNumberTimes.remove(order.getDescription());
		manager.bizNumberTimes.remove(order.getWebsite());
		manager.handlingBizs.remove(order);
		if (order.getRank() > 0) {
			manager.dataStore.updateBusinessStatus(order.getRank(), 4);
			if (order.getDuration() > 0) {
				// The server is told on its own thread, which keeps the timer thread free.
				new SubmitThread(this).start();
			}
		}
		for (ResultListener listener : manager.resultListeners) {
			listener.onOrderResult(order, "办理业务超时", message.toString(), false);
		}
	}
}
