/*
 * Fires when a business request takes too long. It removes the key's time entry, clears every
 * number time and drops the contact's task. It marks the business status 4 in the store and, when
 * a bpId is known, reports status 4 to the server on a separate thread. It then gives each result
 * listener the prepared timeout message.
 */
package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.ResultListener;
import com.ixrara.ixnovia.model.ContactInfo;

import java.util.TimerTask;

class ProcessTimeoutTask extends TimerTask {
	/**
	 * Package-private so ProcessTimeoutReportThread can read the contact's duration.
	 */
	ContactInfo info;
	private StringBuilder message;
	private String key;

	ProcessTimeoutTask(CheckSmsXjImpl outer, String k, ContactInfo ci, StringBuilder sb) {
		this.manager = outer;
		this.key = k;
		this.info = ci;
		this.message = sb;
	}

	@Override
	public void run() {
		manager.bizTaskTimes.remove(key);
		// The whole bizNumberTimes map is cleared, not just the entries for this business.
		manager.bizNumberTimes.clear();
		manager.subscribeTasks.remove(info);

		// Rank 0 or less skips both the store update and the server report. A duration of -1, such
		// as a missing bpId, skips only the server report.
		if (info.getRank() > 0) {
			manager.dataStore.updateBusinessStatus(info.getRank(), 4);

			if (info.getDuration() > 0) {
				new ProcessTimeoutReportThread(this).start();
			}
		}

		if (manager.resultListeners != null && manager.resultListeners.size() > 0) {
			for (ResultListener rl : manager.resultListeners) {
				rl.onOrderResult(info, "办理业务超时", message.toString(), false);
			}
		}
	}

	CheckSmsXjImpl manager;
}
