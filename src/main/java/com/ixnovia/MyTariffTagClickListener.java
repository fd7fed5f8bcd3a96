/*
 * Click handler that asks the tariff fragment to open the page keyed by MyTariffFragment's simple
 * class name.
 */
package com.ixnovia;

import android.view.View;

class MyTariffTagClickListener implements View.OnClickListener {

	final MyTariffFragment fragment;


	MyTariffTagClickListener(MyTariffFragment fragment) {
		this.fragment = fragment;
	}


	@Override
	public void onClick(View v) {
		fragment.openPage(MyTariffFragment.class.getSimpleName());
	}
}
