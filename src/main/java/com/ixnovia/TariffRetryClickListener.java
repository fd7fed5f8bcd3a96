package com.ixnovia;

import android.view.View;

class TariffRetryClickListener implements View.OnClickListener {
	final TariffFragment fragment;

	TariffRetryClickListener(TariffFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		// TariffLoadThread fetches only while tariffsJson is null, so clearing it forces a new
		// fetch.
		this.fragment.tariffsJson = null;
		this.fragment.loadTariffs();
	}
}
