/*
 * Fills the ordered-package area from the map's wlan entry after clearing it. Each child item gets
 * a view from createPackView; with no children, the wlan item itself gets one. With no wlan entry,
 * a padded black text says that no WLAN package is ordered.
 */
package com.ixnovia;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrara.ixnovia.model.StatisticsItem;

import java.util.List;
import java.util.Map;

class WlanOrderedPackageUpdater implements Runnable {
	final NetWlanFragment fragment;
	final Map wlanMap;

	WlanOrderedPackageUpdater(NetWlanFragment fragment,Map wlanMap) {
		this.fragment = fragment;
		this.wlanMap = wlanMap;
	}

	@Override
	public void run() {
		final LinearLayout linearLayout = (LinearLayout) fragment.rootView
				.findViewById(R.id.linearLayout_net_wlan_pack);
		linearLayout.removeAllViews();
		StatisticsItem wlan = (StatisticsItem) wlanMap.get("wlan");
		if (wlan != null) {
			List list = wlan.getItems();
			if (list != null && list.size() > 0) {
				for (int i = 0; i < list.size(); i++) {
					StatisticsItem item = (StatisticsItem) list.get(i);
					linearLayout.addView(fragment.createPackView(
							item, ""));
				}
			} else {
				linearLayout.addView(fragment.createPackView(
						wlan, ""));
			}
		} else {
			// 显示空套餐信息
			TextView textView = new TextView(fragment.rootView.getContext());
			// getDimension returns a float pixel size, which is truncated to int and used on all
			// four sides.
			int padding = (int) fragment.resources.getDimension(R.dimen.px15);
			textView.setPadding(padding, padding, padding, padding);
			textView.setTextColor(fragment.resources.getColor(R.color.black));
			textView.setText("您未订购WLAN套餐");
			linearLayout.addView(textView);
		}
	}
}
