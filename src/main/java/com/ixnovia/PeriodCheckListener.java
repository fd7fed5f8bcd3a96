/*
 * Radio group listener that switches the per-app view between month and day. It flips the
 * ViewFlipper to the matching page and sets the header to the matching tip text.
 */
package com.ixnovia;

import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

/**
 * 周期单选菜单监听器
 */
class PeriodCheckListener implements RadioGroup.OnCheckedChangeListener {

	/**
	 * @param fragment
	 * @param rbMonth
	 * @param details
	 * @param textView_net_app_head
	 * @param rbDay
	 */
	PeriodCheckListener(NetAppFragment fragment, RadioButton rbMonth,
			ViewFlipper details, TextView textView_net_app_head,
			RadioButton rbDay) {
		super();
		this.fragment = fragment;
		this.rbMonth = rbMonth;
		this.details = details;
		this.textView_net_app_head = textView_net_app_head;
		this.rbDay = rbDay;
	}

	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if (checkedId == rbMonth.getId()) {
			// Child 1 holds the month list, the same page AppMonthUpdater shows first. Child 0
			// holds the day list.
			details.setDisplayedChild(1);
			textView_net_app_head.setText(fragment.resources
					.getString(R.string.net_app_month_tip));
		} else if (checkedId == rbDay.getId()) {
			details.setDisplayedChild(0);
			textView_net_app_head.setText(fragment.resources
					.getString(R.string.net_app_day_tip));
		}
	}

	private final NetAppFragment fragment;
	private final RadioButton rbMonth;
	private final ViewFlipper details;
	private final TextView textView_net_app_head;
	private final RadioButton rbDay;
}
