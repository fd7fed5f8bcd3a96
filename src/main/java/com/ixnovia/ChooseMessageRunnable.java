package com.ixnovia;

import android.content.SharedPreferences;
import android.widget.TextView;

/**
 * Shows the brand that the carrier's base-info reply named (its baseName, e.g. a tariff brand) in
 * the brand field, on the UI thread. A brand the user has saved for this SIM is kept.
 */
class ChooseMessageRunnable implements Runnable {
	final ChooseFragment fragment;
	final String brandName;

	ChooseMessageRunnable(ChooseFragment fragment, String brandName) {
		this.fragment = fragment;
		this.brandName = brandName;
	}

	@Override
	public void run() {
		if (brandName == null || brandName.length() == 0) {
			return;
		}
		SharedPreferences pref = fragment.rootView.getContext().getSharedPreferences(
				"com.ixrara.ixnovia.SETTING_PREFS_NAME", 0);
		if (pref.getString("setting_brands_name_" + fragment.subscriberId, null) == null) {
			TextView brandView = (TextView) fragment.rootView.findViewById(R.id.textView_choose_brand);
			brandView.setText(brandName);
		}
	}
}
