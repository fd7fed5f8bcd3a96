/*
 * Deadline for an optimization run on GzTrafficSmsChecker. If items are still queued when it
 * fires, it empties the queue, resets the optimizing flag and sends failure code 3 to every sync
 * listener. An empty queue means the run already finished, so nothing happens.
 */
package com.ixrara.ixnovia.bill;

import java.util.Iterator;
import java.util.TimerTask;

import com.ixrara.ixnovia.data.SyncListener;

class CheckTimeoutTask4 extends TimerTask {

	final GzTrafficSmsChecker controller;

	CheckTimeoutTask4(GzTrafficSmsChecker controller) {
		this.controller = controller;
	}

	@Override
	public void run() {
		if (controller.optimizeQueue.size() > 0) {
			if (controller.optimizeQueue != null) {
				controller.optimizeQueue.clear();
			}

			controller.optimizing = false;
			if (controller.syncListeners != null && controller.syncListeners.size() > 0) {
				Iterator<SyncListener> it = controller.syncListeners.iterator();
				while (it.hasNext()) {
					it.next().onFailure(3, "额哦，系统无法在指定时间内完成体检，本次体检将提前结束!");
				}
			}

		}

	}
}
