/*
 * Writes call totals and an SMS count into the home screen when run on the handler by
 * HomeUsageLoadThread. Three views get suffixed spans from HomeFragment.appendSuffix, and one gets
 * a plain local and long-distance line.
 */
package com.ixnovia;

import android.text.SpannableStringBuilder;
import android.widget.TextView;

class HomeSummaryUpdater implements Runnable {
	
	final HomeUsageLoadThread owner;
	final long callMinutes;
	final long localMinutes;
	final long longDistanceMinutes;
	final int smsCount;
	
	HomeSummaryUpdater(HomeUsageLoadThread owner, long callMinutes, long localMinutes, long longDistanceMinutes, int smsCount) {
		this.owner = owner;
		this.callMinutes = callMinutes;
		this.localMinutes = localMinutes;
		this.longDistanceMinutes = longDistanceMinutes;
		this.smsCount = smsCount;
	}

	@Override
	public void run() {
		// Each call value is divided by 60 with integer truncation before the minutes suffix, so
		// 3725 shows as 62 and 59 as 0; the local and long-distance values below work the same
		// way.
		String callString = Long.toString(this.callMinutes / 60);
		SpannableStringBuilder displayString = this.owner.fragment.appendSuffix(callString, 0, "分钟");
		((TextView) this.owner.fragment.rootView.findViewById(R.id.textView_home_call)).setText(displayString);
		TextView usage = (TextView) this.owner.fragment.rootView.findViewById(R.id.textView_home_top_call_loc);
		StringBuilder str = new StringBuilder();
		// The two figures share one line, joined by "|", e.g. "本地通话12分钟|长途通话3分钟".
		str.append("本地通话").append(this.localMinutes / 60).append("分钟");
		str.append("|").append("长途通话").append(this.longDistanceMinutes / 60).append("分钟");
		usage.setText(str.toString());
		String smsString = Integer.toString(this.smsCount);
		SpannableStringBuilder displaySMS = this.owner.fragment.appendSuffix(smsString, 0, "条");
		((TextView) this.owner.fragment.rootView.findViewById(R.id.textView_home_sms)).setText(displaySMS);
	}
}
