package com.ixrara.ixnovia.bill;

import android.util.Log;

import java.util.TimerTask;

class CheckSmsTask extends TimerTask {

	private int type;

	CheckSmsTask(CheckSmsJxImpl outer, int type) {
		super();
		this.manager = outer;
		this.type = type;
	}

	@Override
	public void run() {
		Log.d("CheckSmsYnImpl", "-------执行任务---------");

		// The token of the monthly bill is consumed: removeTask gets it, then the entry and the
		// parts received are cleared.
		long token = (Long) manager.checkStartTimes.get(manager.TYPE_MONTHLY, -1L);

		manager.removeTask(token, type);
		manager.checkStartTimes.delete(manager.TYPE_MONTHLY);
		manager.pendingSms = null;

		if (manager.optimizing) {
			manager.optimizeNext(manager.TYPE_MONTHLY);
		}
	}

	private CheckSmsJxImpl manager;
}
