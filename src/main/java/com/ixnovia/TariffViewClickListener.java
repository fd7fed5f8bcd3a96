/*
 * Opens a TariffViewFragment for an optimize row, cached in the fragment's optimizeMap under the
 * row's title so that the same title reuses one fragment.
 */
package com.ixnovia;

import android.view.View;

import java.util.Map;

class TariffViewClickListener implements View.OnClickListener {
	final TariffOptimizeAdapter adapter;
	final Map item;

	TariffViewClickListener(TariffOptimizeAdapter adapter, Map item) {
		this.adapter = adapter;
		this.item = item;
	}

	@Override
	public void onClick(View v) {
		// A null title becomes an empty string, so all untitled rows share one cached fragment.
		String title = (String) (this.item.get("title") == null ? "" : this.item.get("title"));
		TariffViewFragment tariffView = (TariffViewFragment) this.adapter.fragment.optimizeMap.get(title);
		if (tariffView == null) {
			tariffView = new TariffViewFragment();
			tariffView.setData((Object) title);
			this.adapter.fragment.optimizeMap.put(title, tariffView);
		}
		this.adapter.fragment.switchFragment(tariffView, false);
	}
}
