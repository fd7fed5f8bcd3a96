/*
 * Click handler that asks the charge fragment to open the page keyed by its own simple class name.
 */
package com.ixnovia;

import android.view.View;

class ChargeSelfClickListener implements View.OnClickListener {
	ChargeSelfClickListener(ChargeFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View view) {
		fragment.openPage(ChargeFragment.class.getSimpleName());
	}

	final ChargeFragment fragment;
}
