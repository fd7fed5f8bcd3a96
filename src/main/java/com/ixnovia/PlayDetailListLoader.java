/*
 * Background thread that fetches the article list for the fragment's position and copies each
 * entry of its detailList array into a map. It then posts a PlayDetailListNotifier to put the rows
 * on screen. A null response posts nothing; a missing array still posts, with no rows.
 */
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

class PlayDetailListLoader extends Thread {
	final PlayDetailListFragment fragment;
	// Built here and put into the adapter's items on the UI thread by PlayDetailListNotifier.
	final List rows = new ArrayList();

	PlayDetailListLoader(PlayDetailListFragment fragment) {
		this.fragment  = fragment;
	}

	@Override
	public void run() {
		String html = fragment.uiHandler.getDetailList(fragment.position);
		if (html != null) {
			try {
				JSONObject json = new JSONObject(html);
				JSONArray jsonArray = json.optJSONArray("detailList");
				if (jsonArray != null) {
					for (int i = 0; i < jsonArray.length(); i++) {
						jsonArray.getJSONObject(i);
						Map map = new HashMap();
						JSONObject o = jsonArray.getJSONObject(i);
						Iterator it = o.keys();
						while (it.hasNext()) {
							String key = (String) it.next();
							Object data = o.get(key);
							map.put(key, data);
						}
						// Fields are copied unchanged.
						rows.add(map);
					}
				}

				fragment.handler.post(new PlayDetailListNotifier(this));
			} catch (JSONException e) {
				// A parse error ends the loop and skips the post, so rows already collected are
				// never shown.
				Log.d(PlayDetailListFragment.TAG,null, e);
			}
		}
	}
}
