/*
 * Click handler that asks the fragment to open the page named by TariffFragment's simple class
 * name.
 */
package com.ixnovia;

import android.view.View;

class TariffTitleClickListener implements View.OnClickListener {
	final TariffFragment fragment;

	TariffTitleClickListener(TariffFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		this.fragment.openPage(TariffFragment.class.getSimpleName());
	}
}
