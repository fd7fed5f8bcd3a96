/*
 * Opens the points exchange page from home, creating IntegralExchangeFragment on the first click
 * and storing it on HomeFragment so later clicks reuse it.
 */
package com.ixnovia;

import android.view.View;

class IntegralExchangeClickListener implements View.OnClickListener {
	
	final HomeFragment fragment;
	
	IntegralExchangeClickListener(HomeFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		if (this.fragment.integralExchangeFragment == null) {
			this.fragment.integralExchangeFragment = new IntegralExchangeFragment();
		}
		this.fragment.switchFragment(this.fragment.integralExchangeFragment, false);
	}

}
