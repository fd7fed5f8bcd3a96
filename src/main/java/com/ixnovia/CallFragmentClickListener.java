/*
 * Opens the call page from the home screen, creating CallFragment on the first click and storing
 * it on HomeFragment so later clicks reuse it.
 */
package com.ixnovia;

import android.view.View;

class CallFragmentClickListener implements View.OnClickListener {
	
	final HomeFragment fragment;

	CallFragmentClickListener(HomeFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		if (this.fragment.callFragment == null) {
			this.fragment.callFragment = new CallFragment();
		}
		this.fragment.switchFragment(this.fragment.callFragment, false);
	}

}
