/*
 * Debug button handler that queries the locator with arguments 4 and 0 and shows the result under
 * the label "sms".
 */
package com.ixnovia;

import android.view.View;

import java.util.List;

class DebugSmsClickListener implements View.OnClickListener {
	DebugSmsClickListener(DebugFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View button) {
		List calls = this.fragment.locator.queryRecords(4, 0);
		this.fragment.showCallRecords("sms", calls);
	}

	final DebugFragment fragment;
}
