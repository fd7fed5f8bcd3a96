/*
 * Click handler that asks the monthly bill fragment to open the page keyed by MonthBillFragment's
 * simple class name.
 */
package com.ixnovia;

import android.view.View;

class MonthBillTagClickListener implements View.OnClickListener {

	final MonthBillFragment fragment;


	MonthBillTagClickListener(MonthBillFragment fragment) {
		this.fragment = fragment;
	}


	@Override
	public void onClick(View v) {
		fragment.openPage(MonthBillFragment.class.getSimpleName());
	}
}
