/*
 * Shows a business item count in the home biz view when run, as the count turned to text and
 * passed with an item suffix through HomeFragment.appendSuffix.
 */
package com.ixnovia;

import android.text.SpannableStringBuilder;
import android.widget.TextView;

class BizCountUpdater implements Runnable {
	
	final HomeFragment fragment;
	final int count;
	
	BizCountUpdater(HomeFragment fragment, int count) {
		this.fragment = fragment;
		this.count = count;
	}
	
	@Override
	public void run() {
		String str = Integer.toString(this.count);
		SpannableStringBuilder ssb = this.fragment.appendSuffix(str, 0, "项");
		((TextView) this.fragment.rootView.findViewById(R.id.textView_home_biz)).setText(ssb);
	}

}
