/*
 * Rebuilds the monthly bill list under the fragment's root view. It clears
 * linearLayout_month_bill, sorts the ResultHolder entries with AmountComparator and adds one
 * inflated month_bill_item row per entry. Each row shows the entry's name and its value with a 元
 * suffix, and the first row's value is tinted with the fragment's lilacColor. A null or empty list
 * yields one fixed placeholder row instead.
 */
package com.ixnovia;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrara.ixnovia.model.ResultHolder;
import com.ixrara.ixnovia.widget.AmountComparator;

import java.text.DecimalFormat;
import java.util.Collections;
import java.util.List;

class MonthBillListRenderer implements Runnable {

	final MonthBillFragment fragment;

	final List bills;


	MonthBillListRenderer(MonthBillFragment fragment, List bills) {
		this.fragment = fragment;
		this.bills = bills;
	}


	@Override
	public void run() {
		LinearLayout layoutMonthBill = (LinearLayout) fragment.rootView
				.findViewById(R.id.linearLayout_month_bill);
		layoutMonthBill.removeAllViews();

		if ((bills != null) && (bills.size() > 0)) {
			// Sorts the caller's list in place, so anyone else holding the list sees the new
			// order. The entry that ends up first is the one highlighted below.
			Collections.sort(bills, new AmountComparator());

			for (int i = 0; i < bills.size(); i++) {
				ResultHolder item = (ResultHolder) bills.get(i);
				View view = View.inflate(fragment.rootView.getContext(),
						R.layout.month_bill_item, null);
				TextView tv = (TextView) view
						.findViewById(R.id.textView_month_bill_item_name);
				tv.setText(item.getName());
				tv = (TextView) view
						.findViewById(R.id.textView_month_bill_item_value);

				DecimalFormat df = new DecimalFormat("#0.00");

				// Doubles get two decimals, so 12.5 shows as 12.50元. Integers and any other value
				// are appended as they are, so 12 shows as 12元.
				if ((item.getValue() instanceof Double)) {
					tv.setText(df.format((Double) item.getValue()) + "元");
				} else if ((item.getValue() instanceof Integer)) {
					tv.setText((Integer) item.getValue() + "元");
				} else {
					tv.setText(item.getValue() + "元");
				}

				// the first entry is highlighted
				if (i == 0) {
					tv.setTextColor(fragment.lilacColor);
				}

				layoutMonthBill.addView(view);
			}
		} else {
			// A null or empty list still produces one row, with a fixed monthly-total label and
			// 0.00元, so the list area is not left blank.
			View view = View.inflate(fragment.rootView.getContext(),
					R.layout.month_bill_item, null);
			TextView tv = (TextView) view
					.findViewById(R.id.textView_month_bill_item_name);
			tv.setText("本月总消费");
			tv = (TextView) view
					.findViewById(R.id.textView_month_bill_item_value);
			tv.setText("0.00元");
			layoutMonthBill.addView(view);
		}
	}
}
