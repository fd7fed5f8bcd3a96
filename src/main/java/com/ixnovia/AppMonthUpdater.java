/*
 * Posted by AppUsageLoader after monthApps is rebuilt. On the handler's thread it clears the
 * waiting placeholder, shows the flipper on its month page, sets the month header and refreshes
 * the month adapter.
 */
package com.ixnovia;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

/**
 * 刷新按月列表
 */
class AppMonthUpdater implements Runnable {

	/**
	 * 持有者
	 */
	final AppUsageLoader loader;

	AppMonthUpdater(AppUsageLoader l) {
		super();
		loader = l;
	}

	public void run() {
		// 清空原有字样
		LinearLayout waitingLinearLayout = (LinearLayout) loader.fragment.rootView
				.findViewById(R.id.linearLayout_waitting);
		waitingLinearLayout.removeAllViews();

		// 显示数据
		ViewFlipper detailsFlipper = (ViewFlipper) loader.fragment.rootView
				.findViewById(R.id.viewFlipper_net_app);
		detailsFlipper.setVisibility(View.VISIBLE);
		// Child 1 is the month page, the same index PeriodCheckListener selects for the month
		// radio button. Child 0 is the day page.
		detailsFlipper.setDisplayedChild(1);

		// 设置表头
		TextView textView_net_app_head = (TextView) loader.fragment.rootView
				.findViewById(R.id.textView_net_app_head);
		textView_net_app_head
				.setText(loader.fragment.resources
						.getString(R.string.net_app_month_tip));

		// 事先构造好数据后调用
		loader.fragment.monthAdapter.notifyDataSetChanged();
	}
}
