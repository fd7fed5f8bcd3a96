/*
 * Does the same as ProcessTimeoutTask for CheckSmsTjImpl. It removes the key from bizTimeMap,
 * clears bizKeyPrefixMap and drops the task. It marks status 4, reports it to the server through
 * ServiceTimeoutReportThread when a bpId exists, and notifies the listeners.
 */
package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.ResultListener;
import com.ixrara.ixnovia.model.ContactInfo;

import java.util.TimerTask;

class ServiceTimeoutTask extends TimerTask {
	private StringBuilder message;
	private String key;
	ContactInfo info;

	ServiceTimeoutTask(CheckSmsTjImpl outer, String k, ContactInfo ci, StringBuilder sb) {
		this.manager = outer;
		this.key = k;
		this.info = ci;
		this.message = sb;
	}

	@Override
	public void run() {
		manager.bizTimeMap.remove(key);
		// Every prefix entry is cleared, whatever business it belongs to.
		manager.bizKeyPrefixMap.clear();
		manager.subscribeTasks.remove(info);

		// The store is updated only for a positive rank. The server is told only when the
		// duration, which holds the bpId, is above 0.
		if (info.getRank() > 0) {
			manager.dataStore.updateBusinessStatus(info.getRank(), 4);

			if (info.getDuration() > 0) {
				new ServiceTimeoutReportThread(this).start();
			}
		}

		if (manager.resultListeners != null && manager.resultListeners.size() > 0) {
			for (ResultListener rl : manager.resultListeners) {
				rl.onOrderResult(info, "办理业务超时", message.toString(), false);
			}
		}
	}

	CheckSmsTjImpl manager;
}
