/*
 * Runnable that replaces the tariff tips container's contents with a newly inflated waiting view
 * while the optimisation result is fetched.
 */
package com.ixnovia;

import android.view.View;
import android.widget.LinearLayout;

class MyTariffWaitingRunnable implements Runnable {

	final MyTariffLoaderThread parent;


	MyTariffWaitingRunnable(MyTariffLoaderThread parent) {
		this.parent = parent;
	}


	@Override
	public void run() {
		LinearLayout tv = (LinearLayout) parent.fragment.rootView
				.findViewById(R.id.linearLayout_mytariff_tips);
		tv.removeAllViews();
		View view = View.inflate(parent.fragment.rootView.getContext(),
				R.layout.watting_item, null);
		tv.addView(view);
	}
}
