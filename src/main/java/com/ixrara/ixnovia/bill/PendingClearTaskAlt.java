/*
 * Does the same as PendingClearTask: running it clears all of billResults. The type is handed only
 * to SyncTimeoutTask.
 */
package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.SyncTimeoutTask;

class PendingClearTaskAlt extends SyncTimeoutTask {

	private final CheckSmsXjImpl manager;

	PendingClearTaskAlt(CheckSmsXjImpl outer, int type) {
		super(outer, type);
		this.manager = outer;
	}

	@Override
    public void run() {
		manager.billResults.clear();
	}
}
