/*
 * Opens the business page from the home screen, creating BizFragment on the first click and
 * storing it on HomeFragment so later clicks reuse it.
 */
package com.ixnovia;

import android.view.View;

class BizFragmentClickListener implements View.OnClickListener {
	
	final HomeFragment fragment;
	
	BizFragmentClickListener(HomeFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		if (this.fragment.bizFragment == null) {
			this.fragment.bizFragment = new BizFragment();
		}
		this.fragment.switchFragment(this.fragment.bizFragment, false);
	}

}
