/*
 * Click handler that builds the parent's SmsFragment on the first click, caches it in the fragment
 * field, and switches to it.
 */
package com.ixnovia;

import android.view.View;

class ChargeSmsClickListener implements View.OnClickListener {
	ChargeSmsClickListener(ChargeFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View view) {
		if (fragment.smsFragment == null) {
			fragment.smsFragment = new SmsFragment();
		}
		fragment.switchFragment(fragment.smsFragment, false);		
	}

	final ChargeFragment fragment;
}
