/*
 * Runnable posted when the optimisation reply has no result object. It shows the same fixed
 * no-recommendation item as the other fallback cases.
 */
package com.ixnovia;

import android.widget.LinearLayout;

class MyTariffNoResultRunnable implements Runnable {

	final MyTariffLoaderThread parent;


	MyTariffNoResultRunnable(MyTariffLoaderThread parent) {
		this.parent = parent;
	}


	@Override
	public void run() {
		LinearLayout linearLayout = (LinearLayout) parent.fragment.rootView
				.findViewById(R.id.linearLayout_mytariff_tips);
		linearLayout.removeAllViews();
		linearLayout.addView(parent.fragment.createTariffItem("暂无语音资费推荐"));
	}
}
