package com.ixnovia;

import android.view.View;

/**
 * Click handler for a recommended tariff item; it switches to a TariffViewFragment for that
 * tariff.
 */
class MyTariffRecommendClickListener implements View.OnClickListener {

	final MyTariffRecommendRunnable parent;


	MyTariffRecommendClickListener(MyTariffRecommendRunnable parent) {
		this.parent = parent;
	}


	@Override
	public void onClick(View v) {
		// The detail fragment is created once and kept on the tariff fragment, so later clicks
		// reuse it with the tariffName it got when first created.
		if (parent.parent.fragment.tariffView == null) {
			parent.parent.fragment.tariffView = new TariffViewFragment();
			parent.parent.fragment.tariffView.setData((Object) parent.tariff
					.optString("tariffName"));
		}

		parent.parent.fragment.switchFragment(parent.parent.fragment.tariffView,
				false);
	}
}
