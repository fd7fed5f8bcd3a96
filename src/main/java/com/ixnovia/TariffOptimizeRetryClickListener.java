package com.ixnovia;

import android.view.View;

class TariffOptimizeRetryClickListener implements View.OnClickListener {
	final TariffOptimizeFragment fragment;

	TariffOptimizeRetryClickListener(TariffOptimizeFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		// When data is present the rows are rebuilt from it. Otherwise bizsJson is cleared
		// and a full reload runs.
		if (this.fragment.data != null) {
			this.fragment.loadOptimizeItems(this.fragment.optimizeItems);
			return;
		}
		this.fragment.bizsJson = null;
		this.fragment.reloadOptimize();
	}
}
