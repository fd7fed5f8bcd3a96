/*
 * Click handler for the six-month option; it keeps the fragment and three term views and posts a
 * SixMonthRunnable that highlights one of them and records a term of 6.
 */
package com.ixnovia;

import android.view.View;
import android.widget.TextView;

class SixMonthClickListener implements View.OnClickListener {

	final MobileDetailFragment fragment;

	final TextView sixMonthView;
	final TextView twelveMonthView;
	final TextView costView;

	SixMonthClickListener(MobileDetailFragment fragment, TextView sixMonthView, TextView twelveMonthView, TextView costView) {
		this.fragment = fragment;
		this.sixMonthView = sixMonthView;
		this.twelveMonthView = twelveMonthView;
		this.costView = costView;
	}

	@Override
	public void onClick(View v) {
		fragment.handler.post(new SixMonthRunnable(this));
	}
}
