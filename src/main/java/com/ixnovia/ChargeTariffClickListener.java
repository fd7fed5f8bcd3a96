/*
 * Click handler that creates the TariffBrandsFragment only when the parent has none yet, so
 * repeated clicks reuse one instance, then switches to it.
 */
package com.ixnovia;

import android.view.View;

class ChargeTariffClickListener implements View.OnClickListener {
	ChargeTariffClickListener(ChargeFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View view) {
		if (fragment.tariffBrandsFragment == null) {
			fragment.tariffBrandsFragment = new TariffBrandsFragment();
		}
		
		fragment.switchFragment(fragment.tariffBrandsFragment, false);
	}

	final ChargeFragment fragment;
}
