/*
 * Opens the net report page from home, creating NetReportFragment on the first click and storing
 * it on HomeFragment so later clicks reuse it.
 */
package com.ixnovia;

import android.view.View;

class NetReportClickListener implements View.OnClickListener {
	
	final HomeFragment fragment;
	
	NetReportClickListener(HomeFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		if (this.fragment.netReportFragment == null) {
			this.fragment.netReportFragment = new NetReportFragment();
		}
		this.fragment.switchFragment(this.fragment.netReportFragment, false);
	}

}
