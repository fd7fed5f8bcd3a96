/*
 * Opens the SMS page from the home screen, creating SmsFragment on the first click and storing it
 * on HomeFragment so later clicks reuse it.
 */
package com.ixnovia;

import android.view.View;

class SmsFragmentClickListener implements View.OnClickListener {
	
	final HomeFragment fragment;
	
	SmsFragmentClickListener(HomeFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		if (this.fragment.smsFragment == null) {
			this.fragment.smsFragment = new SmsFragment();
		}
		this.fragment.switchFragment(this.fragment.smsFragment, false);
	}

}
