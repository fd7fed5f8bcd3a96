/*
 * Timer task that closes check type 5 for FujianSmsChecker. It removes the tracked task, clears
 * the start time and the pending SMS, and during optimization starts the next step.
 */
package com.ixrara.ixnovia.bill;

import android.util.Log;

import java.util.TimerTask;

/*
 * 处理检查超时，并在优化过程中继续下一步
 */
class CheckSmsFjTask extends TimerTask {
	CheckSmsFjTask(final FujianSmsChecker owner, final int id) {
		this.owner = owner;
		trackId = id;
	}

	public void run() {

		Log.d("CheckSmsFjImpl", "-------执行任务---------");
		// When no start time is stored, -1 is what removeTask receives.
		long startTime = owner.checkStartTimes.get(5, -1L);

		owner.removeTask(startTime, trackId);
		owner.checkStartTimes.delete(5);
		owner.pendingBizSms = null;
		if (owner.optimizing) {
			owner.optimizeStep(5);
		}

	}

	private FujianSmsChecker owner;
	private int trackId;
}
