/*
 * Replaces the monthly bill list with one month_bill_item row that shows only a message in its
 * name field.
 */
package com.ixnovia;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

class MonthBillTotalUpdater implements Runnable {

	final MonthBillFragment fragment;

	final String text;


	MonthBillTotalUpdater(MonthBillFragment fragment, String text) {
		this.fragment = fragment;
		this.text = text;
	}


	@Override
	public void run() {
		LinearLayout layoutMonthBill = (LinearLayout) fragment.rootView
				.findViewById(R.id.linearLayout_month_bill);
		// Clears any rows the list renderer added, so this message is the only entry.
		layoutMonthBill.removeAllViews();
		View view = View.inflate(fragment.rootView.getContext(),
				R.layout.month_bill_item, null);
		TextView tv = (TextView) view
				.findViewById(R.id.textView_month_bill_item_name);
		tv.setText(text);
		tv = (TextView) view.findViewById(R.id.textView_month_bill_item_value);
		// 8 is View.GONE, so the value column is hidden and takes no space, leaving the message
		// alone in the row.
		tv.setVisibility(8);
		layoutMonthBill.addView(view);
	}
}
