/*
 * Shows a call duration, fetched by CallDurationFetcher on its own thread, as whole minutes in the
 * home call view. It also fills the two caption views beside it. The font size steps down as the
 * minute count grows, in the same bands as the other home updaters.
 */
package com.ixnovia;

import android.text.Spannable;
import android.widget.TextView;

class CallDurationDisplayUpdater implements Runnable {
	
	final CallDurationFetcher owner;
	final long duration;
	
	CallDurationDisplayUpdater(CallDurationFetcher owner, long duration) {
		this.owner = owner;
		this.duration = duration;
	}

	@Override
	public void run() {
		// Integer division truncates: 75000 seconds gives "1250", which falls in the first band
		// below.
		String durationMinutes = Long.toString(this.duration / 60);
		int maxsize3 = this.owner.owner.fragment.xLargeTextSize;
		double balance = Double.parseDouble(durationMinutes);
		if(balance >= 1000 && balance < 10000) {
			this.owner.callText.setTextSize(this.owner.owner.fragment.dimenToDp(this.owner.owner.fragment.rootView.getContext(), R.dimen.sp68));
			maxsize3 = this.owner.owner.fragment.largeTextSize;
		} else if(balance >= 10000 && balance < 100000) {
			this.owner.callText.setTextSize(this.owner.owner.fragment.dimenToDp(this.owner.owner.fragment.rootView.getContext(), R.dimen.sp58));
			maxsize3 = this.owner.owner.fragment.mediumTextSize;
		} else if(balance >= 100000) {
			this.owner.callText.setTextSize(this.owner.owner.fragment.dimenToDp(this.owner.owner.fragment.rootView.getContext(), R.dimen.sp48));
			maxsize3 = this.owner.owner.fragment.smallTextSize;
		}
		// The smaller span covers only the two characters of the minutes suffix, e.g. indices 4 to
		// 6 of "1250分钟".
		Spannable cSpannable = this.owner.owner.fragment.sizeRange(durationMinutes + "分钟", maxsize3, durationMinutes.length(), durationMinutes.length() + 2);
		this.owner.callText.setText(cSpannable);

		TextView statView3 = (TextView) this.owner.owner.fragment.rootView.findViewById(R.id.textView_home_top_call_lavetip);
		statView3.setText(this.owner.owner.fragment.resources.getString(R.string.home_item4));
		this.owner.callText2.setText("您没有订购有语音套餐");
	}

}
