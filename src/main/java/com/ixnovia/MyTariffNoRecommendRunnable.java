/*
 * Runnable posted when the optimisation result has no checkTariff object. It replaces the tips
 * container's contents with one fixed no-recommendation item built by the fragment.
 */
package com.ixnovia;

import android.widget.LinearLayout;

class MyTariffNoRecommendRunnable implements Runnable {

	final MyTariffLoaderThread parent;


	MyTariffNoRecommendRunnable(MyTariffLoaderThread parent) {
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
