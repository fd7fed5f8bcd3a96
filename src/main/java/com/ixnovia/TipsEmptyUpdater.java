/*
 * Runnable that empties the three task sections and puts into each the same no-task placeholder
 * TaskTipsUpdater uses. It then clears the fragment's loading flag, since no icon thread is
 * started on this path.
 */
package com.ixnovia;

import android.widget.LinearLayout;

/**
 * 显示无任务占位
 */
class TipsEmptyUpdater implements Runnable {

	TipsEmptyUpdater(MyTaskLoaderThread parent) {
		owner = parent;
	}

	public void run() {
		// 获取布局对象
		LinearLayout linearLayout = (LinearLayout) owner.fragment.rootView
				.findViewById(R.id.linearLayout_task1_tip_pack);
		// Each section is emptied before its placeholder is added, so older items do not stay
		// under it.
		linearLayout.removeAllViews();

		// 若无数据，显示占位
		linearLayout.addView(owner.fragment
				.createTariffPlaceholder("暂无每日优币任务"));

		// 获取布局对象
		LinearLayout linearLayout2 = (LinearLayout) owner.fragment.rootView
				.findViewById(R.id.linearLayout_task2_tip_pack);
		linearLayout2.removeAllViews();

		// 若无数据，显示占位
		linearLayout2.addView(owner.fragment
				.createTariffPlaceholder("暂无精彩任务"));

		// 获取布局对象
		LinearLayout linearLayout3 = (LinearLayout) owner.fragment.rootView
				.findViewById(R.id.linearLayout_task3_tip_pack);
		linearLayout3.removeAllViews();

		// 若无数据，显示占位
		linearLayout3.addView(owner.fragment
				.createTariffPlaceholder("暂无推广任务"));

		owner.fragment.loading = false;
	}

	/**
	 * 拥有者
	 */
	final MyTaskLoaderThread owner;
}
