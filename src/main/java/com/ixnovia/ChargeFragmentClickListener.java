package com.ixnovia;

import android.view.View;

class ChargeFragmentClickListener implements View.OnClickListener{

	final HomeFragment step04;
	
	ChargeFragmentClickListener(HomeFragment step04){
		this.step04 = step04;
	}

	@Override
	public void onClick(View v) {
		// Created on the first click and reused on later clicks.
		if (this.step04.chargeFragment == null) {
			this.step04.chargeFragment = new ChargeFragment();
		}
		this.step04.switchFragment(this.step04.chargeFragment, false);
	}
}
