/*
 * Runnable that fills the tariff info, summary and price labels with the values parsed by
 * MyTariffInfoLoaderThread.
 */
package com.ixnovia;

import android.widget.TextView;

class MyTariffInfoUpdater implements Runnable {

	final MyTariffInfoLoaderThread parent;

	final String info;

	final String summary;

	final double monthly;


	MyTariffInfoUpdater(MyTariffInfoLoaderThread parent, String info,
			String summary, double monthly) {
		this.parent = parent;
		this.info = info;
		this.summary = summary;
		this.monthly = monthly;
	}


	@Override
	public void run() {
		TextView tvInfo = (TextView) parent.fragment.rootView
				.findViewById(R.id.textView_mytariff_info);
		tvInfo.setText(info);
		tvInfo = (TextView) parent.fragment.rootView
				.findViewById(R.id.textView_mytariff_summary);
		tvInfo.setText(summary);
		tvInfo = (TextView) parent.fragment.rootView
				.findViewById(R.id.textView_mytariff_price);
		// 0 is View.VISIBLE; the price label is made visible whenever parsed values arrive.
		tvInfo.setVisibility(0);
		// Zero gets a fixed text. Other values go through Double.toString, so 58 shows as 58.0 and
		// 19.9 as 19.9.
		if (monthly == 0.0D) {
			tvInfo.setText("月租:0元/月");
		} else {
			tvInfo.setText("月租:" + Double.toString(monthly) + "元/月");
		}
	}
}
