package com.ixnovia;

import android.view.View;

class BizFragmentClickListener implements View.OnClickListener {
	
	final HomeFragment step04;
	
	BizFragmentClickListener(HomeFragment step04) {
		this.step04 = step04;
	}

	@Override
	public void onClick(View v) {
		// Created on the first click and reused on later clicks.
		if (this.step04.bizFragment == null) {
			this.step04.bizFragment = new BizFragment();
		}
		this.step04.switchFragment(this.step04.bizFragment, false);
	}

}
