package com.ixnovia;

import android.view.View;

class SmsFragmentClickListener implements View.OnClickListener {
	
	final HomeFragment step04;
	
	SmsFragmentClickListener(HomeFragment step04) {
		this.step04 = step04;
	}

	@Override
	public void onClick(View v) {
		// Created on the first click and reused on later clicks.
		if (this.step04.smsFragment == null) {
			this.step04.smsFragment = new SmsFragment();
		}
		this.step04.switchFragment(this.step04.smsFragment, false);
	}

}
