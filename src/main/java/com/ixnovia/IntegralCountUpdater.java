/*
 * Shows a points total in the home integral view when run, as the number turned to text and passed
 * with a points suffix through HomeFragment.appendSuffix.
 */
package com.ixnovia;

import android.text.SpannableStringBuilder;
import android.widget.TextView;

class IntegralCountUpdater implements Runnable {
	
	final HomeFragment fragment;
	final int points;
	
	IntegralCountUpdater(HomeFragment fragment, int points) {
		this.fragment = fragment;
		this.points = points;
	}
	
	@Override
	public void run() {
		String str = Integer.toString(this.points);
		SpannableStringBuilder ssb = this.fragment.appendSuffix(str, 0, "分");
		((TextView) this.fragment.rootView.findViewById(R.id.textView_home_integral)).setText(ssb);
	}

}
