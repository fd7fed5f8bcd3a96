/*
 * Fetches the recommendation JSON on its own thread and caches the raw string in preferences under
 * setting_biz_recommend. It caches only when the string parses and has a non-empty rows array;
 * CallSmsListener reads that cache on later calls.
 */
package com.ixrara.ixnovia.comm;

import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 开线程获取亲情网业务推荐
 */
class BizRecommendFetcher extends Thread {

	final CallSmsListener listener;

	BizRecommendFetcher(CallSmsListener smsListener) {
		listener = smsListener;
	}

	@Override
	public void run() {
		String bizStr = listener.service.apiClient.fetchBizRecommend();
		if (bizStr == null) {
			return;
		}
		JSONObject job;
		try {
			job = new JSONObject(bizStr);
			JSONArray rows = job.optJSONArray("rows");
			if (rows == null || rows.length() <= 0) {
				return;
			}
			SharedPreferences.Editor editor = listener.service.prefs.edit();
			editor.putString("setting_biz_recommend", bizStr);
			editor.commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
