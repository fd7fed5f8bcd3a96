/*
 * Click handler for the twenty-four-month option; it keeps the fragment and three term views in
 * six, twelve, twenty-four order and posts a TwentyFourMonthRunnable to the fragment's handler.
 */
package com.ixnovia;

import android.view.View;
import android.widget.TextView;

class TwentyFourMonthClickListener implements View.OnClickListener {
	
	final MobileDetailFragment fragment;

	final TextView sixMonthView;
	final TextView twelveMonthView;
	final TextView twentyFourMonthView;

	TwentyFourMonthClickListener(MobileDetailFragment fragment, TextView sixMonthView, TextView twelveMonthView, TextView twentyFourMonthView) {
		this.fragment = fragment;
		this.sixMonthView = sixMonthView;
		this.twelveMonthView = twelveMonthView;
		this.twentyFourMonthView = twentyFourMonthView;
	}

	@Override
	public void onClick(View v) {
		fragment.handler.post(new TwentyFourMonthRunnable(this));
	}
}
