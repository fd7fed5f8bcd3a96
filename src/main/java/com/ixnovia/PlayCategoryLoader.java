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

class PlayCategoryLoader extends Thread {
	final PlayCategoryFragment fragment;
	// Built here and put into the adapter's categories on the UI thread by PlayCategoryNotifier.
	final List rows = new ArrayList();

	PlayCategoryLoader(PlayCategoryFragment playCategoryFragment) {
		this.fragment = playCategoryFragment;
	}
	@Override
	public void run() {
		// A null reply leaves categories unchanged and posts no update.
		String html = fragment.uiHandler.getCategoryList();
		if (html != null) {
			try {
				JSONObject json = new JSONObject(html);
				JSONArray jsonArray = json.optJSONArray("categoryList");
				if (jsonArray != null) {
					for (int i = 0; i < jsonArray.length(); i++) {
						jsonArray.getJSONObject(i);
						Map map = new HashMap();
						JSONObject o = jsonArray.getJSONObject(i);
						Iterator it = o.keys();
						while (it.hasNext()) {
							String key = (String) it.next();
							// Every field is copied as-is except a photoPath string, which is made
							// absolute unless it points into bundled assets.
							if (!key.equals("photoPath") || o.isNull(key)) {
								Object data = o.get(key);
								map.put(key, data);
							} else {
								// 将相对路径转换为绝对路径
								String url = (String) o.get(key);
								if (!url.startsWith("file:///android_asset/")) {
									// For example, "img/a.png" becomes getBaseUrl() followed
									// by "img/a.png".
									url = fragment.uiHandler.getBaseUrl() + o.get(key);
								}
								map.put(key, url);
							}
						}
						rows.add(map);
					}
				}

				fragment.handler.post(new PlayCategoryNotifier(this));
			} catch (JSONException e) {
				Log.d("play_category", null,e);
			}
		}
	}
}
