/*
 * Writes a fee and a balance into three home-screen text views when run. The fee goes into a
 * suffixed span and into a labelled line. The balance view first gets a font size picked by how
 * many digits the amount has.
 */
package com.ixnovia;

import android.text.SpannableStringBuilder;
import android.widget.TextView;

import java.text.DecimalFormat;

class BillTextUpdater implements Runnable {
	
	final HomeFragment fragment;
	final double currentFee;
	final double balance;
	
	BillTextUpdater(HomeFragment fragment, double currentFee, double balance) {
		this.fragment = fragment;
		this.currentFee = currentFee;
		this.balance = balance;
	}

	@Override
	public void run() {
		DecimalFormat fmt = new DecimalFormat("#0.00");
		// A zero fee skips the formatter, so it shows as "0" rather than "0.00"; the balance below
		// works the same way.
		String feeString = "0";
		if(this.currentFee != 0) {
			feeString = fmt.format(this.currentFee);
		}
		// A formatter result of "NaN" is shown as "0".
		if ("NaN".equals(feeString)) {
			feeString = "0";
		}
		SpannableStringBuilder displayString = this.fragment.appendSuffix(feeString, 0, "元");
		((TextView) this.fragment.rootView.findViewById(R.id.textView_home_bill)).setText(displayString);
		
		TextView billText = (TextView) this.fragment.rootView.findViewById(R.id.textView_home_top_bill_use);
		StringBuilder str = new StringBuilder(this.fragment.resources.getString(R.string.home_item1));
		str.append(" ").append(feeString).append("元");
		billText.setText(str.toString());
		
		String mountString = "0";
		if(this.balance != 0) {
			mountString = fmt.format(this.balance);
		}
		TextView tv = (TextView) this.fragment.rootView.findViewById(R.id.textView_home_top_bill_lave);
		int maxsize = this.fragment.xLargeTextSize;
		// The bands below test the parsed formatted text, so they see the rounded value: 9999.996
		// becomes "10000.00" and takes the second band.
		double mount = Double.parseDouble(mountString);
		// Larger magnitudes get smaller fonts: 1234.5 or -150 fall here, 56000 or -2000 in the
		// next band, 100000 or -10000 and beyond in the last; anything else keeps xLargeTextSize.
		if((mount >= 1000 && mount < 10000) || (mount <= -100 && mount > -1000)) {
			tv.setTextSize(this.fragment.dimenToDp(this.fragment.rootView.getContext(), R.dimen.sp68));
			maxsize = this.fragment.largeTextSize;
		} else if((mount >= 10000 && mount < 100000) || (mount <= -1000 && mount > -10000)) {
			tv.setTextSize(this.fragment.dimenToDp(this.fragment.rootView.getContext(), R.dimen.sp58));
			maxsize = this.fragment.mediumTextSize;
		} else if(mount >= 100000 || mount <= -10000) {
			tv.setTextSize(this.fragment.dimenToDp(this.fragment.rootView.getContext(), R.dimen.sp48));
			maxsize = this.fragment.smallTextSize;
		}
		tv.setText(this.fragment.sizeDecimalPart(mountString + "元", maxsize));
	}

}
