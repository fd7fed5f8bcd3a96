/*
 * Click handler that creates the parent's MonthBillFragment on first use, stores it on the
 * fragment for reuse, and switches to it.
 */
package com.ixnovia;

import android.view.View;

class ChargeMonthBillClickListener implements View.OnClickListener {
	ChargeMonthBillClickListener(ChargeFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View view) {
		if (fragment.monthBillFragment == null) {
			fragment.monthBillFragment = new MonthBillFragment();
		}
		fragment.switchFragment(fragment.monthBillFragment, false);
	}

	final ChargeFragment fragment;
}
