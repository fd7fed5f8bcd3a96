package com.ixnovia;

import android.text.SpannableStringBuilder;
import android.widget.TextView;

/**
 * Writes the points with their "分" suffix into the home view. It touches views, so it has to run
 * on the UI thread.
 */
class IntegralCountUpdater implements Runnable {
	
	final HomeFragment step04;
	final int points;
	
	IntegralCountUpdater(HomeFragment step04, int points) {
		this.step04 = step04;
		this.points = points;
	}
	
	@Override
	public void run() {
		String str = Integer.toString(this.points);
		SpannableStringBuilder ssb = this.step04.appendSuffix(str, 0, "分");
		((TextView) this.step04.rootView.findViewById(R.id.textView_home_integral)).setText(ssb);
	}

}
