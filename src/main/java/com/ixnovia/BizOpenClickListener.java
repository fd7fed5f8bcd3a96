/*
 * Opens the detail fragment for one optimize row, keyed by the row's bizId. It reuses a
 * BizViewFragment cached in the fragment's optimizeButtons when there is one, and otherwise builds
 * and caches a new one before switching to it.
 */
package com.ixnovia;

import android.view.View;

import com.ixrara.util.DownloadUtils;

import java.util.Map;

class BizOpenClickListener implements View.OnClickListener {
	final TariffOptimizeAdapter adapter;
	final Map item;

	BizOpenClickListener(TariffOptimizeAdapter adapter, Map item) {
		this.adapter = adapter;
		this.item = item;
	}

	@Override
	public void onClick(View v) {
		// A missing bizId falls back to 0 and a missing packageType to an empty string, so the
		// lookups below never get null.
		Integer bizId = (Integer) (this.item.get("bizId") == null ? Integer.valueOf(0) : this.item.get("bizId"));
		String packageType = (String) (this.item.get("packageType") == null ? "" : this.item.get("packageType"));
		BizViewFragment optimizeButton = (BizViewFragment) this.adapter.fragment.optimizeButtons.get(bizId.intValue());
		if (optimizeButton == null) {
			optimizeButton = new BizViewFragment();
			optimizeButton.setPosition(bizId.intValue());
			// An empty packageType, a literal "null" or any value not listed below skips
			// setStartIndex; for example "sms" gives start index 3.
			if(!DownloadUtils.isEmpty(packageType)&&!"null".equals(packageType)){
				//根据套餐类型选择初始显示的分类
				if("wlan".equals(packageType)){
					optimizeButton.setStartIndex(1);
				}else if("net".equals(packageType)){
					optimizeButton.setStartIndex(2);
				}else if("sms".equals(packageType)){
					optimizeButton.setStartIndex(3);
				}else if("call".equals(packageType)){
					optimizeButton.setStartIndex(4);
				}else if("other".equals(packageType)){
					optimizeButton.setStartIndex(5);
				}
			}
			this.adapter.fragment.optimizeButtons.put(bizId, optimizeButton);
		}
		this.adapter.fragment.switchFragment(optimizeButton, false);
	}
}
