/*
 * Repeats the monthly bill query for the last chosen period. It reads the fragment's tabIndex into
 * the same periodIds and periodValues arrays that the period listener uses, then shows a waiting
 * view in place of the container's contents.
 */
package com.ixnovia;

import android.view.View;
import android.widget.LinearLayout;

class MonthBillRetryClickListener implements View.OnClickListener {

	final MonthBillFragment fragment;

	final LinearLayout container;

	final int[] periodIds;

	final int[] periodValues;


	MonthBillRetryClickListener(MonthBillFragment fragment,
			LinearLayout container, int[] periodIds, int[] periodValues) {
		this.fragment = fragment;
		this.container = container;
		this.periodIds = periodIds;
		this.periodValues = periodValues;
	}


	@Override
	public void onClick(View v) {
		container.removeAllViews();
		// tabIndex must be a valid index into both arrays; the period listener writes values 0 to
		// 4 here.
		fragment.dataService.queryMonthBill(periodIds[fragment.tabIndex],
				periodValues[fragment.tabIndex], 300000L);
		View watObj = View.inflate(fragment.rootView.getContext(),
				R.layout.watting_item, null);
		container.addView(watObj);
	}
}
