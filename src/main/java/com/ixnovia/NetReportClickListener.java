package com.ixnovia;

import android.view.View;

class NetReportClickListener implements View.OnClickListener {
	
	final HomeFragment step04;
	
	NetReportClickListener(HomeFragment step04) {
		this.step04 = step04;
	}

	@Override
	public void onClick(View v) {
		// Created on the first click and reused on later clicks.
		if (this.step04.netReportFragment == null) {
			this.step04.netReportFragment = new NetReportFragment();
		}
		this.step04.switchFragment(this.step04.netReportFragment, false);
	}

}
