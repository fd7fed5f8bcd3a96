/*
 * Background thread that loads the tariff description for tariffCode and posts the parsed pieces
 * to the UI. The fragment's tariffInfo string serves as a cache: the query, preceded by a loading
 * state, runs only when it is null. The show-content runnable is posted either way. The cached
 * text is parsed as JSON, and the info, summary and monthly fields of its pri object go to
 * MyTariffInfoUpdater.
 */
package com.ixnovia;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

class MyTariffInfoLoaderThread extends Thread {

	final MyTariffFragment fragment;

	final String tariffCode;


	MyTariffInfoLoaderThread(MyTariffFragment fragment, String tariffCode) {
		this.fragment = fragment;
		this.tariffCode = tariffCode;
	}


	@Override
	public void run() {
		// This thread reads and writes the fragment field directly; MyTariffRefreshClickListener
		// sets it back to null to force a new query.
		if (fragment.tariffInfo == null) {
			fragment.handler.post(new MyTariffInfoPrepareRunnable(this));
			fragment.tariffInfo = fragment.settings.queryTariffInfo(
					fragment.dataService.getPhoneNumber(),
					fragment.dataService.getCityCode(), tariffCode);
		}
		fragment.handler.post(new MyTariffInfoShowRunnable(this));

		String tariffInfo = fragment.tariffInfo;
		if (tariffInfo != null) {
			// only parse responses that look like a JSON object
			if ((tariffInfo.startsWith("{"))
					&& (tariffInfo.endsWith("}"))) {
				try {
					JSONObject root = new JSONObject(tariffInfo);
					JSONObject priJson = root.optJSONObject("pri");

					if (priJson != null) {
						String info = priJson.optString("info");
						String summary = priJson.optString("summary");
						// Unlike info and summary, monthly is required. getDouble throws if it is
						// missing or not numeric, which skips the update and only logs.
						double monthly = priJson.getDouble("monthly");
						fragment.handler.post(new MyTariffInfoUpdater(this,
								info, summary, monthly));
					}
				} catch (JSONException e) {
					Log.d(fragment.className, "解析json数据出错", e);
				}
			}
		}
	}
}
