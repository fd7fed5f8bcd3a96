package com.ixnovia;

import android.view.View;

class IntegralExchangeClickListener implements View.OnClickListener {
	
	final HomeFragment step04;
	
	IntegralExchangeClickListener(HomeFragment step04) {
		this.step04 = step04;
	}

	@Override
	public void onClick(View v) {
		// Created on the first click and then kept on the fragment for reuse.
		if (this.step04.integralExchangeFragment == null) {
			this.step04.integralExchangeFragment = new IntegralExchangeFragment();
		}
		this.step04.switchFragment(this.step04.integralExchangeFragment, false);
	}

}
