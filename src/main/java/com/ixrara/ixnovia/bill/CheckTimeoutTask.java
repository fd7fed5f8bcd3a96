/*
 * Timer task that aborts an unfinished checkup. If optimize steps remain, it clears them, turns
 * optimizing off and sends failure code 3 with a "checkup could not finish in time" message to
 * every sync listener. With no steps left it does nothing.
 */
package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.SyncListener;

import java.util.TimerTask;

/**
 * 体检超时任务，清空未完成的步骤并通知观察者
 *
 */
class CheckTimeoutTask extends TimerTask {

	CheckTimeoutTask(final FujianSmsChecker owner) {
		this.owner = owner;
	}
	
	@Override
	public void run() {
		if (owner.optimizeSteps.size() > 0) {
			if (owner.optimizeSteps != null) {
				owner.optimizeSteps.clear();
			}
			owner.optimizing = false;
			if (owner.syncListeners != null && owner.syncListeners.size() > 0) {
				for (SyncListener observer : owner.syncListeners) {
					observer.onFailure(3 ,
							"额哦，系统无法在指定时间内完成体检，本次体检将提前结束!");
				}
			}
		}
	}

	private FujianSmsChecker owner;
}
