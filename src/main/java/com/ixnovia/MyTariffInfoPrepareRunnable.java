/*
 * Runnable that switches the tariff fragment into its loading state before the tariff info query
 * starts.
 */
package com.ixnovia;

class MyTariffInfoPrepareRunnable implements Runnable {

	final MyTariffInfoLoaderThread parent;


	MyTariffInfoPrepareRunnable(MyTariffInfoLoaderThread parent) {
		this.parent = parent;
	}


	@Override
	public void run() {
		parent.fragment.showLoading();
	}
}
