package com.ixnovia;

import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class BizListLoadTask extends Thread {
	final BizListFragment fragment;
	final SharedPreferences preferences;
	final String subscriberId;
	BizListLoadTask(BizListFragment fragment,
					SharedPreferences preferences,
					String subscriberId) {
		super();
		this.fragment = fragment;
		this.preferences = preferences;
		this.subscriberId = subscriberId;
	}
	
	@Override
	public void run() {
		if (fragment.currentSubscriber == null) {
			fragment.handler.post(new ShowWaitingTipsTask(this)  );

			String cityCode = fragment.dataService.getProvinceCode();
			if (cityCode == null) {
				cityCode = preferences.getString("setting_province_code_" + subscriberId, null);
			}
			fragment.currentSubscriber = fragment.config.getRecommendBiz(cityCode, fragment.dataService.getCityCode());
		} 
		
		// check result
		if (fragment.currentSubscriber != null  &&  fragment.currentSubscriber.startsWith("{")  &&  fragment.currentSubscriber.endsWith("}")) {
			JSONArray bizs;
			try {
				JSONObject json = new JSONObject(fragment.currentSubscriber);
				bizs = json.optJSONArray("recommendBiz");
				fragment.handler.post(new ShowRecommendedBizTask(this, bizs));
			} catch (JSONException e) {
				Log.d(fragment.tag, "解析json数据出错", e);
				fragment.handler.post(new ShowLoadFailedTask(this));
			}
		} else {
			fragment.handler.post(new ShowLoadFailedTask(this));
		}
	}
}
