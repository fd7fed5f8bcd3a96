/*
 * Runs on the fragment's handler and hides the third level name of one item view.
 */
package com.ixnovia;

import android.view.View;
import android.widget.TextView;

class HideLevelName3Runnable implements Runnable {
	
	final MobileDetailFragment fragment;
	final View view;
	
	HideLevelName3Runnable(MobileDetailFragment fragment, View view) {
		this.fragment = fragment;
		this.view = view;
	}

	@Override
	public void run() {
		final TextView level3 = (TextView) view.findViewById(R.id.level_name3);
		// GONE also removes the view's space from the layout, unlike INVISIBLE.
		level3.setVisibility(View.GONE);
	}
}
