/*
 * Writes a presenter-formatted status string into the home view that matches the result type, as a
 * Runnable that holds the fragment, the type and the raw value.
 */
package com.ixnovia;

import android.widget.TextView;

class StatusTextUpdater implements Runnable {
	
	final HomeFragment fragment;
	final int type;
	final String value;
	
	StatusTextUpdater(HomeFragment fragment, int type, String value) {
		this.fragment = fragment;
		this.type = type;
		this.value = value;
	}

	@Override
	public void run() {
		// Types other than 1, 5 and 6 match no case, so text stays null and no view changes.
		String text = null;
		switch (this.type) {
		case 1:
			// The bill text fills both the bill summary view and the top bill-use line.
			text = this.fragment.presenter.formatQueryText(1, 0, this.value);
			((TextView) this.fragment.rootView.findViewById(R.id.textView_home_bill)).setText(text);
			((TextView) this.fragment.rootView.findViewById(R.id.textView_home_top_bill_use))
					.setText(text);
			break;
		case 5:
			text = this.fragment.presenter.formatQueryText(5, 0, this.value);
			((TextView) this.fragment.rootView.findViewById(R.id.textView_home_biz))
					.setText(text);
			break;
		case 6:
			text = this.fragment.presenter.formatQueryText(6, 0, this.value);
			((TextView) this.fragment.rootView.findViewById(R.id.textView_home_integral))
					.setText(text);
			break;
		}
	}

}
