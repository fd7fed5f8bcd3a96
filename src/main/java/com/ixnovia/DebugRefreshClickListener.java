/*
 * Debug button handler that redraws the fragment's device information by calling showDeviceInfo on
 * each click.
 */
package com.ixnovia;

import android.view.View;

class DebugRefreshClickListener implements View.OnClickListener {
	DebugRefreshClickListener(DebugFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View button) {
		this.fragment.showDeviceInfo();
	}

	final DebugFragment fragment;
}
