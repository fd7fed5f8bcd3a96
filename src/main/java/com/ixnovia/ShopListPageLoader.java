package com.ixnovia;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background thread that fetches one page of the shop list, builds its entries, then posts a UI
 * refresh that adds them to the shared item list.
 */
class ShopListPageLoader extends Thread {

	final MobileShopListFragment fragment;
	final Integer page;
	final Integer sortType;
	final int categoryId;
	final List items;
	// The page's entries; null until the reply holds a data array.
	List rows;


	ShopListPageLoader(MobileShopListFragment fragment, Integer page,
			Integer sortType, int categoryId, List items) {
		this.fragment = fragment;
		this.page = page;
		this.sortType = sortType;
		this.categoryId = categoryId;
		this.items = items;
	}


	@Override
	public void run() {
		String jsonText = fragment.handler9.getShopList(fragment.pageSize,
				page, sortType, Integer.valueOf(categoryId));

		// A failed request adds nothing, but the refresh is still posted so the loading flag clears.
		if (jsonText == null) {
			fragment.handler.post(new ShopListRefreshRunnable(this));
			return;
		}

		try {
			JSONObject root = new JSONObject(jsonText);

			fragment.sortOrder = root.optInt("maxPage");

			JSONArray array = root.optJSONArray("data");

			if (array != null) {
				rows = new ArrayList();

				for (int i = 0; i < array.length(); i++) {
					JSONObject jsonObject = array.getJSONObject(i);
					Map map = new HashMap();
					jsonObject = array.getJSONObject(i);
					String imageurl = jsonObject.optString("path", "");
					String objectname = jsonObject.optString("name", "");
					String summary = jsonObject.optString("title", "");
					// Missing fields fall back to empty strings or zero, so every entry carries
					// all six keys.
					Double price = Double.valueOf(jsonObject.optDouble(
							"planprice", 0.0D));
					Integer quantity = Integer.valueOf(jsonObject
							.optInt("quantitysold", 0));
					Integer objectid = Integer.valueOf(jsonObject.optInt("id",
							0));
					map.put("name", objectname);
					map.put("title", summary);
					// The path is relative, so the base URL is put in front of it.
					map.put("image", fragment.handler9.getBaseUrl()
							+ imageurl);
					map.put("price", price + "元");
					map.put("sold", quantity);
					map.put("id", objectid);
					rows.add(map);
				}
			}
		} catch (JSONException e) {
			Log.d(MobileShopListFragment.TAG, null, e);
		}

		// The refresh is posted even after a JSON error, so entries parsed before the error still
		// show.
		fragment.handler.post(new ShopListRefreshRunnable(this));
	}
}
