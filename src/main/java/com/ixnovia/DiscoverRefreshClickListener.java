/*
 * Refresh handler that ignores clicks while the fragment is refreshing; otherwise it clears
 * currentTariff and starts a new refresh.
 */
package com.ixnovia;

import android.view.View;

class DiscoverRefreshClickListener implements View.OnClickListener {
	DiscoverRefreshClickListener(DiscoverFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View view) {
		if (!this.fragment.refreshing) {
			this.fragment.currentTariff = null;
			this.fragment.refresh();
		}
	}

	final DiscoverFragment fragment;
}
