package com.ixnovia;

import android.view.View;

class CallFragmentClickListener implements View.OnClickListener {
	
	final HomeFragment step04;

	CallFragmentClickListener(HomeFragment step04) {
		this.step04 = step04;
	}

	@Override
	public void onClick(View v) {
		// Created on the first click and reused on later clicks.
		if (this.step04.callFragment == null) {
			this.step04.callFragment = new CallFragment();
		}
		this.step04.switchFragment(this.step04.callFragment, false);
	}

}
