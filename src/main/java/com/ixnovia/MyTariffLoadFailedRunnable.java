/*
 * Runnable posted when the optimisation reply is null or not parseable. It replaces the tips
 * container's contents with one item built by the fragment from a fixed no-recommendation message.
 */
package com.ixnovia;

import android.widget.LinearLayout;

class MyTariffLoadFailedRunnable implements Runnable {

	final MyTariffLoaderThread parent;


	MyTariffLoadFailedRunnable(MyTariffLoaderThread parent) {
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
