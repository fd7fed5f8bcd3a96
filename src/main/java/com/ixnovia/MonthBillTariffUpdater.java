/*
 * Runnable that writes tariff text into the monthly bill page's tariff label.
 */
package com.ixnovia;

import android.widget.TextView;

class MonthBillTariffUpdater implements Runnable {

	final MonthBillFragment fragment;

	final String text;


	MonthBillTariffUpdater(MonthBillFragment fragment, String text) {
		this.fragment = fragment;
		this.text = text;
	}


	@Override
	public void run() {
		// Null or empty text leaves the label's previous content untouched.
		if ((text != null) && (!"".equals(text))) {
			TextView tv = (TextView) fragment.rootView
					.findViewById(R.id.textView_month_bill_tariff);
			tv.setText(text);
		}
	}
}
