/*
 * Runs on the fragment's handler and hides the second and third level names of one item view,
 * leaving only the first.
 */
package com.ixnovia;

import android.view.View;
import android.widget.TextView;

class HideLevelViewsRunnable implements Runnable {

	final MobileDetailFragment fragment;
	final View view;
	
	HideLevelViewsRunnable(MobileDetailFragment fragment, View view) {
		this.fragment = fragment;
		this.view = view;
	}

	@Override
	public void run() {
		final TextView level2 = (TextView) view.findViewById(R.id.level_name2);
		final TextView level3 = (TextView) view.findViewById(R.id.level_name3);
		// GONE frees their space, so the remaining name takes the row as laid out.
		level2.setVisibility(View.GONE);
		level3.setVisibility(View.GONE);
	}
}
