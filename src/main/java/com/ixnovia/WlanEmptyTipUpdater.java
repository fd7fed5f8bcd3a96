/*
 * Posted by WlanPackageLoader when no package data can be used. It clears the tip-package area and
 * adds one mytariff_item row with the no-recommendation text, an empty subtitle and the open
 * button hidden.
 */
package com.ixnovia;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

class WlanEmptyTipUpdater implements Runnable {
	final WlanPackageLoader loader;

	WlanEmptyTipUpdater(WlanPackageLoader loader_1) {
		loader = loader_1;
	}

	@Override
	public void run() {
		final LinearLayout textView = (LinearLayout) loader.fragment.rootView
				.findViewById(R.id.linearLayout_net_wlan_tippack);
		// Old rows are removed first so that repeated posts do not stack several tips.
		textView.removeAllViews();
		// 显示空提示文本
		View view = View.inflate(loader.fragment.rootView.getContext(),
				R.layout.mytariff_item, null);
		((TextView) view.findViewById(R.id.textView_mytariff_item_name))
				.setText("暂无WLAN套餐推荐");
		((TextView) view.findViewById(R.id.textView_mytariff_item_subtitle))
				.setText("");
		((Button) view.findViewById(R.id.button_mytariff_item_open))
				.setVisibility(View.GONE);
		textView.addView(view);
	}
}
