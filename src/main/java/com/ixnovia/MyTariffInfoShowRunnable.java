/*
 * Runnable that switches the tariff fragment to its content state after the query returns, whether
 * or not it produced text.
 */
package com.ixnovia;

class MyTariffInfoShowRunnable implements Runnable {

	final MyTariffInfoLoaderThread parent;


	MyTariffInfoShowRunnable(MyTariffInfoLoaderThread parent) {
		this.parent = parent;
	}


	@Override
	public void run() {
		parent.fragment.showContent();
	}
}
