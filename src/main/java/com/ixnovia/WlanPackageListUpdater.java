/*
 * Posted with the parsed package maps, it clears the tip-package area and adds one createWlanView
 * row per map. For an empty list it adds the same no-recommendation row that WlanEmptyTipUpdater
 * shows.
 */
package com.ixnovia;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

class WlanPackageListUpdater implements Runnable {
	final WlanPackageLoader loader;
	final List packages;

	WlanPackageListUpdater(WlanPackageLoader loader, List packages) {
		this.loader = loader;
		this.packages = packages;
	}

	@Override
	public void run() {
		final LinearLayout textView = (LinearLayout) loader.fragment.rootView
				.findViewById(R.id.linearLayout_net_wlan_tippack);
		// Clearing first means a repeated load replaces the rows rather than appending to them.
		textView.removeAllViews();
		// WlanPackageLoader always passes a list, which is empty when callPackages is missing or
		// empty.
		if (packages.size() > 0) {
			Iterator i = packages.iterator();
			while (i.hasNext()) {
				Map map = (Map) i.next();
				textView.addView(loader.fragment.createWlanView(
						map));
			}
		} else {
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
}
