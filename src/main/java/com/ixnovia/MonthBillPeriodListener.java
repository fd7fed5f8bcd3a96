/*
 * Handles a change among five period radio buttons on the monthly bill page. The checked id
 * becomes an index from 0 to 4, which picks entries from the parallel periodValues and periodIds
 * arrays. It stores the fragment's selectedMonth and tabIndex, starts a monthly bill query, and
 * puts a waiting view in place of the container's contents. MonthBillRetryClickListener later
 * reads tabIndex to repeat the same query.
 */
package com.ixnovia;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

class MonthBillPeriodListener implements RadioGroup.OnCheckedChangeListener {

	final MonthBillFragment fragment;

	final RadioButton option1Button;

	final RadioButton option2Button;

	final RadioButton option3Button;

	final RadioButton option4Button;

	final RadioButton option5Button;

	final LinearLayout container;

	final int[] periodValues;

	final int[] periodIds;


	MonthBillPeriodListener(MonthBillFragment fragment,
			RadioButton option1Button, RadioButton option2Button,
			RadioButton option3Button, RadioButton option4Button,
			RadioButton option5Button, LinearLayout container,
			int[] periodValues, int[] periodIds) {
		this.fragment = fragment;
		this.option1Button = option1Button;
		this.option2Button = option2Button;
		this.option3Button = option3Button;
		this.option4Button = option4Button;
		this.option5Button = option5Button;
		this.container = container;
		this.periodValues = periodValues;
		this.periodIds = periodIds;
	}


	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// An id that matches none of the five buttons leaves index at 0, so the first period is
		// queried.
		int index = 0;

		if (checkedId == option1Button.getId()) {
			index = 0;
		} else if (checkedId == option2Button.getId()) {
			index = 1;
		} else if (checkedId == option3Button.getId()) {
			index = 2;
		} else if (checkedId == option4Button.getId()) {
			index = 3;
		} else if (checkedId == option5Button.getId()) {
			index = 4;
		}

		container.removeAllViews();
		// Both arrays must have at least five entries aligned by index; for example, index 2 reads
		// periodValues[2] and periodIds[2].
		fragment.selectedMonth = periodValues[index];
		fragment.tabIndex = index;
		// The same 300000L argument is passed by the retry listener.
		fragment.dataService.queryMonthBill(periodIds[index],
				periodValues[index], 300000L);
		View watObj = View.inflate(fragment.rootView.getContext(),
				R.layout.watting_item, null);
		container.addView(watObj);
	}
}
