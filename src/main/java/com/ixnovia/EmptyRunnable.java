/*
 * A Runnable whose run does nothing; it only holds a reference to its AreaTrafficLoader.
 */
package com.ixnovia;

class EmptyRunnable implements Runnable {

	EmptyRunnable(AreaTrafficLoader loader) {
	    owner = loader;
	}

	@Override
	public void run() {
		// Nothing to do.
	}
    final AreaTrafficLoader owner;
}
