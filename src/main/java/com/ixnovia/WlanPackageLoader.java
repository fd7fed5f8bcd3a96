package com.ixnovia;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// WLAN查询结果更新
class WlanPackageLoader extends Thread {
	final NetWlanFragment fragment;

	WlanPackageLoader(NetWlanFragment fragment) {
		this.fragment = fragment;
	}

	/**
	 * Fetches the WLAN package JSON once and caches it in fragment.packagesJson, so later runs reuse
	 * that text without another network call.
	 */
	@Override
	public void run() {
		// 加载WLAN套餐的json字符串文本,并解析
		if(fragment.packagesJson == null && fragment.isNetworkAvailable()) {
			fragment.packagesJson = fragment.wlanHelper.queryPackages(fragment.usageService.getPhoneNumber(),
					fragment.usageService.getCityCode(), "wlan");
		}
		// Only text wrapped in braces is parsed; null or any other reply shows the empty tip
		// instead.
		if (fragment.packagesJson != null && fragment.packagesJson.startsWith("{")
				&& fragment.packagesJson.endsWith("}")) {
			try {
				JSONObject obj = new JSONObject(fragment.packagesJson);
				JSONArray list = obj.optJSONArray("callPackages");
				List result = new ArrayList();
				// A missing or empty callPackages array still posts an empty list, which the
				// updater shows as the empty tip.
				if (list != null && list.length() > 0) {
					for (int i = 0; i < list.length(); i++) {
						Map map = new HashMap();
						JSONObject o = list.getJSONObject(i);
						// Each map keeps the raw JSONObject under "jsonObj" plus every top-level
						// field copied by key.
						map.put("jsonObj", o);
						Iterator it = o.keys();
						while (it.hasNext()) {
							String key = (String) it.next();
							Object data = o.opt(key);
							map.put(key, data);
						}
						result.add(map);
					}
					
				}

				// 更新WLAN套餐列表
				fragment.handler.post(new WlanPackageListUpdater(this,result));
			} catch (JSONException e) {
				// A parse failure is logged and the empty tip is shown.
				Log.d(fragment.className, "解析短信套餐json数据出错", e);
				fragment.handler.post(new WlanEmptyTipUpdater(this));
			}

		} else {
			// 数据不符合json格式,显示空提示
			fragment.handler.post(new WlanEmptyTipUpdater(this));
		}
	}
}
