/*
 * Runnable with an empty run; it only holds its UserTagLoader.
 */
package com.ixnovia;

class UserTagNoopRunnable implements Runnable {
	final UserTagLoader task;

	UserTagNoopRunnable(UserTagLoader task) {
		this.task = task;
	}

	@Override
	public void run() {
	}
}
