package com.ixnovia;

import android.view.View;

class NetFragmentClickListener implements View.OnClickListener {

	final HomeFragment step04;

	NetFragmentClickListener(HomeFragment step04) {
		this.step04 = step04;
	}

	@Override
	public void onClick(View v) {
		// Created on the first click and reused on later clicks.
		if (this.step04.netFragment == null) {
			this.step04.netFragment = new NetFragment();
		}
		this.step04.switchFragment(this.step04.netFragment, false);
	}

}
