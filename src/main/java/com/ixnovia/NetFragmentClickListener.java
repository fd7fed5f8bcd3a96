/*
 * Opens the net page from the home screen, creating NetFragment on the first click and storing it
 * on HomeFragment so later clicks reuse it.
 */
package com.ixnovia;

import android.view.View;

class NetFragmentClickListener implements View.OnClickListener {

	final HomeFragment fragment;

	NetFragmentClickListener(HomeFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		if (this.fragment.netFragment == null) {
			this.fragment.netFragment = new NetFragment();
		}
		this.fragment.switchFragment(this.fragment.netFragment, false);
	}

}
