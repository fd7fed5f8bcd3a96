/*
 * Click handler that drops both cached tariff replies, shows loading, requests base info again and
 * reloads tariffs.
 */
package com.ixnovia;

import android.view.View;

class MyTariffRefreshClickListener implements View.OnClickListener {

	final MyTariffFragment fragment;


	MyTariffRefreshClickListener(MyTariffFragment fragment) {
		this.fragment = fragment;
	}


	@Override
	public void onClick(View v) {
		// With both caches null, the two loader threads query again instead of reusing the stored
		// replies.
		fragment.tariffInfo = null;
		fragment.optimizeJson = null;
		fragment.showLoading();
		fragment.dataService.queryBaseInfo(60000L, 600000L);
		fragment.loadTariffs();
	}
}
