/*
 * Runnable that sets the tariff name label to the charge_tariff_tip3 string, read through the
 * fragment's resources.
 */
package com.ixnovia;

import android.widget.TextView;

class MyTariffNameTipRunnable implements Runnable {

	final MyTariffFragment fragment;


	MyTariffNameTipRunnable(MyTariffFragment fragment) {
		this.fragment = fragment;
	}


	@Override
	public void run() {
		TextView tvName = (TextView) fragment.rootView
				.findViewById(R.id.textView_mytariff_name);
		tvName.setText(fragment.resources
				.getString(R.string.charge_tariff_tip3));
	}
}
