/*
 * Runnable that writes a tariff name into the tariff name label.
 */
package com.ixnovia;

import android.widget.TextView;

class MyTariffNameUpdater implements Runnable {

	final MyTariffFragment fragment;

	final String text;


	MyTariffNameUpdater(MyTariffFragment fragment, String text) {
		this.fragment = fragment;
		this.text = text;
	}


	@Override
	public void run() {
		// Null or empty text keeps whatever the label already shows, such as the tip text.
		if ((text != null) && (!"".equals(text))) {
			TextView tvName = (TextView) fragment.rootView
					.findViewById(R.id.textView_mytariff_name);
			tvName.setText(text);
		}
	}
}
