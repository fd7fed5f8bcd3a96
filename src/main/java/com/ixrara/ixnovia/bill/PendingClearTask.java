/*
 * When it runs, this timeout task empties the manager's billResults. The type goes only to
 * SyncTimeoutTask, and no token is checked, so it clears whatever is held.
 */
package com.ixrara.ixnovia.bill;

import com.ixrara.ixnovia.data.SyncTimeoutTask;

class PendingClearTask extends SyncTimeoutTask {

	private final CheckSmsXjImpl manager;

	PendingClearTask(CheckSmsXjImpl outer, int type) {
		super(outer, type);
		this.manager = outer;
	}

	@Override
    public void run() {
		manager.billResults.clear();
	}
}
