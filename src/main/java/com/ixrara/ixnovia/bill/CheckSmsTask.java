package com.ixrara.ixnovia.bill;

import android.util.Log;

import java.util.TimerTask;

class CheckSmsTask extends TimerTask {

	private int type;

	CheckSmsTask(CheckSmsYnImpl outer, int type) {
		super();
		this.manager = outer;
		this.type = type;
	}

	@Override
	public void run() {
		Log.d("CheckSmsYnImpl", "-------执行任务---------");

		// The token under key 5 is consumed: runCheck gets it, then the entry and pending text are
		// cleared.
		long token = (Long) manager.checkStartTimes.get(5, -1L);

		manager.runCheck(token, type);
		manager.checkStartTimes.delete(5);
		manager.pendingBillText = null;

		if (manager.optimizing) {
			manager.runOptimizeStep(5);
		}
	}

	private CheckSmsYnImpl manager;
}
