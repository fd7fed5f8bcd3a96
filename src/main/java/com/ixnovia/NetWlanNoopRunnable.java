/*
 * Runnable whose run does nothing; it only keeps the given fragment.
 */
package com.ixnovia;

class NetWlanNoopRunnable implements Runnable {
	NetWlanNoopRunnable(NetWlanFragment netWlanFragment) {
		this.fragment = netWlanFragment;
	}

	final NetWlanFragment fragment;

	@Override
	public void run() {
	}

}
