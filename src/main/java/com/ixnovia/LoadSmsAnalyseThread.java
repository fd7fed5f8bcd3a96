/*
 * Fetches the analysis rules in the background and caches the JSON text in fragment.monthLabel, so
 * later runs skip the fetch. It then posts the "rows" array to ShowSmsAnalyseRunnable together
 * with the used amount.
 */
package com.ixnovia;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class LoadSmsAnalyseThread extends Thread {

	final SmsAnalyseFragment fragment;
	final int usedAmount;
	
	LoadSmsAnalyseThread(SmsAnalyseFragment fragment, int usedAmount) {
		this.fragment = fragment;
		this.usedAmount = usedAmount;
	}

	@Override
	public void run() {
		if(fragment.monthLabel == null) {
			fragment.monthLabel = this.fragment.analyser.getAnalyseRules(2);
		}
		if(fragment.monthLabel!=null) {
			try {
				JSONObject root = new JSONObject(fragment.monthLabel);
				// optJSONArray gives null when "rows" is missing, and the show runnable treats
				// null as nothing to display.
				JSONArray array = root.optJSONArray("rows");
				fragment.handler.post(new ShowSmsAnalyseRunnable(this, array));
			} catch(JSONException e) {
				// Malformed JSON is only logged, and nothing is posted, so the screen keeps its
				// previous text.
				Log.d(fragment.tag, "解析json数据出错", e);
			}
		}
	}
}
