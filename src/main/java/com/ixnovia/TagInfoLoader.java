package com.ixnovia;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Fetches this SIM's tariff tag and individuality tag and hands them to showTags under the keys
 * TariffCloudFragment uses (tTagName, tTagInfo, tTagImg, iid, iTagName, iTagInfo, iTagImg,
 * iisDefault). The reply is kept in tagJson; loadTags clears it to fetch again.
 */
class TagInfoLoader extends Thread {
	final UserTagShowFragment fragment;

	TagInfoLoader(UserTagShowFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void run() {
		if (fragment.tagJson == null && fragment.isNetworkAvailable()) {
			TelephonyManager tm = (TelephonyManager) fragment.rootView.getContext().getSystemService(Context.TELEPHONY_SERVICE);
			fragment.tagJson = fragment.settings.getTagJson(tm.getSubscriberId());
		}
		if (fragment.tagJson == null) {
			return;
		}
		Map tags = new HashMap();
		try {
			JSONObject json = new JSONObject(fragment.tagJson);
			JSONObject tariffTag = json.optJSONObject("tariffTag");
			if (tariffTag != null) {
				tags.put("tTagName", tariffTag.optString("name"));
				tags.put("tTagInfo", tariffTag.optString("info"));
				tags.put("tTagImg", tariffTag.optString("path"));
			}
			JSONObject individualityTag = json.optJSONObject("individualityTag");
			if (individualityTag != null) {
				tags.put("iid", Integer.valueOf(individualityTag.optInt("id")));
				tags.put("iTagName", individualityTag.optString("name"));
				tags.put("iTagInfo", individualityTag.optString("info"));
				tags.put("iTagImg", individualityTag.optString("path"));
				tags.put("iisDefault", Boolean.valueOf(individualityTag.optBoolean("isDefault")));
			}
		} catch (JSONException e) {
			// A reply that is not JSON is dropped so the next load asks again.
			Log.d(UserTagShowFragment.TAG, null, e);
			fragment.tagJson = null;
			return;
		}
		fragment.showTags(tags);
	}
}
