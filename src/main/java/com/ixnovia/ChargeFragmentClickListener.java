/*
 * Opens the charge page from the home screen, creating ChargeFragment on the first click and
 * storing it on HomeFragment so later clicks reuse that instance.
 */
package com.ixnovia;

import android.view.View;

class ChargeFragmentClickListener implements View.OnClickListener{

	final HomeFragment fragment;
	
	ChargeFragmentClickListener(HomeFragment fragment){
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		if (this.fragment.chargeFragment == null) {
			this.fragment.chargeFragment = new ChargeFragment();
		}
		this.fragment.switchFragment(this.fragment.chargeFragment, false);
	}
}
