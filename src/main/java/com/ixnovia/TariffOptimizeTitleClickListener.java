/*
 * Click handler that asks the fragment to open the page named by TariffOptimizeFragment's simple
 * class name.
 */
package com.ixnovia;

import android.view.View;

class TariffOptimizeTitleClickListener implements View.OnClickListener {
	final TariffOptimizeFragment fragment;

	TariffOptimizeTitleClickListener(TariffOptimizeFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		this.fragment.openPage(TariffOptimizeFragment.class.getSimpleName());
	}
}
