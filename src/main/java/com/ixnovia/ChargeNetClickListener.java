/*
 * Click handler that creates and caches the parent's NetFragment on the first click, then switches
 * to it with false as the second argument.
 */
package com.ixnovia;

import android.view.View;

class ChargeNetClickListener implements View.OnClickListener {
	ChargeNetClickListener(ChargeFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View view) {
		if (fragment.netFragment == null) {
			fragment.netFragment = new NetFragment();
		}
		fragment.switchFragment(fragment.netFragment, false);
	}

	final ChargeFragment fragment;
}
