/*
 * Rebuilds the charge list under linearLayout_charge_info from ResultHolder items and a
 * precomputed total, and is meant to be posted as a Runnable. A null or empty list shows 0.00 and
 * a placeholder row. Otherwise the list is sorted in place with AmountComparator, and each item
 * becomes a row through fragment.createChargeItem.
 */
package com.ixnovia;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrara.ixnovia.model.ResultHolder;
import com.ixrara.ixnovia.widget.AmountComparator;

import java.text.DecimalFormat;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

class ChargeInfoUpdater2 implements Runnable {
	ChargeInfoUpdater2(ChargeFragment fragment, List charges, double total) {
		this.fragment = fragment;
		this.charges = charges;
		this.total = total;
	}

	@Override
	public void run() {
		LinearLayout linearLayout = (LinearLayout) this.fragment.rootView.findViewById(R.id.linearLayout_charge_info);
		// Clearing first keeps repeated runs from stacking duplicate rows.
		linearLayout.removeAllViews();

		TextView monthTotal = (TextView) this.fragment.rootView
				.findViewById(R.id.textView_charge_month_total);

		// 没有费用数据
		if (this.charges == null || this.charges.size() <= 0) {
			monthTotal.setText("0.00元");
			final TextView charge = new TextView(this.fragment.rootView.getContext());
			int dim = (int) this.fragment.resources.getDimension(R.dimen.px15);
			charge.setPadding(dim, dim, dim, dim);
			charge.setTextColor(this.fragment.resources.getColor(R.color.black));
			charge.setText("暂无消费项");
			linearLayout.addView(charge);
		} else {
			Collections.sort(this.charges, new AmountComparator());
			// Formats the total to two decimals, so 12.5 becomes "12.50". The total is passed in,
			// not summed from the list.
			monthTotal.setText(new DecimalFormat("#0.00").format(this.total) + "元");
			Iterator<ResultHolder> i = this.charges.iterator();
			while (i.hasNext()) {
				final ResultHolder charge = i.next();
				linearLayout.addView(this.fragment.createChargeItem(charge));
			}
		}
	}

	final ChargeFragment fragment;
	final List charges;
	final double total;
}
