/*
 * Debug button handler that queries the locator with arguments 2 and 0 and shows the result under
 * the label "call".
 */
package com.ixnovia;

import android.view.View;

import java.util.List;

class DebugCallClickListener implements View.OnClickListener {
	DebugCallClickListener(DebugFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View button) {
		List calls = this.fragment.locator.queryRecords(2, 0);
		this.fragment.showCallRecords("call", calls);
	}

	final DebugFragment fragment;
}
