package com.ixnovia;

/**
 * {@link Runnable} that does nothing.
 */
class NoOpRunnable implements Runnable {
	NoOpRunnable(AreaTrafficLoader owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
	}
	
	/**
	 * Held only; run never reads it.
	 */
	final AreaTrafficLoader owner;
}
