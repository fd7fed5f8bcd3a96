/*
 * Background thread that builds the tag selection list from the tag JSON, inflating one row per
 * tag object with a title, info text, radio button and image. Each row's views and texts go to a
 * RadioRowUpdater posted to the fragment's handler. Each radio gets a click listener. After all
 * rows are built, a ContactAvatarLoader is started with the collected URLs and image views.
 */
package com.ixnovia;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 查询并显示面板标签菜单
class UserTagLoader extends Thread {
	final SelectUserTagFragment fragment;

	UserTagLoader(SelectUserTagFragment fragment) {
		this.fragment = fragment;
	}

	/**
	 * Fetches the tag JSON once into fragment.tagsJson and reuses it on later runs; text without
	 * braces is cleared so the next run fetches again.
	 */
	@Override
	public void run() {
		// 加载标签的json字符串文本,并显示
		if (fragment.tagsJson == null && fragment.isNetworkAvailable()) {
			// The posted runnable does nothing; the fetch itself runs on this thread.
			fragment.handler.post(new UserTagNoopRunnable(this));
			fragment.tagsJson = fragment.uiHandler.getUserTags(fragment.subscriberId);
		}
		if (fragment.tagsJson != null && fragment.tagsJson.startsWith("{") && fragment.tagsJson.endsWith("}")) {
			
				try {
				JSONObject obj = new JSONObject(fragment.tagsJson);
				if(obj == null){
					return;
				}
				
				JSONArray list = obj.optJSONArray("tags");
				if (list != null && list.length() > 0) {
					LinearLayout linearLayout = (LinearLayout) fragment.rootView
							.findViewById(R.id.tag_list);
					List radios = new ArrayList();
					List urls = new ArrayList();
					List imageViews = new ArrayList();
					// Entries that are not objects are skipped. urls and imageViews stay aligned
					// by index because both are added for every kept entry.
					for (int i = 0; i < list.length(); i++) {
						JSONObject o = list
								.optJSONObject(i);
						if (o != null) {
						View view = View.inflate(
								fragment.rootView.getContext(),
								R.layout.select_user_tag_item, null);
						TextView titleView = (TextView) view
								.findViewById(R.id.tag_item_title);
						TextView infoView = (TextView) view
								.findViewById(R.id.tag_item_info);

						RadioButton radio = (RadioButton) view
								.findViewById(R.id.tag_item_radio);
						ImageView imageView = (ImageView) view
								.findViewById(R.id.tag_item_image);
						radios.add(radio);
						final String title;
						// optInt and optString give 0 or empty text for a missing key instead of
						// throwing.
						Integer tagId = o.optInt("id");
						title = o.optString("name");
						// 将相对路径转换为绝对路径
						String url = fragment.uiHandler.getBaseUrl() + o.optString("path");
						urls.add(url);
						imageViews.add(imageView);
						final String info = o.optString("info");
						fragment.handler.post(new RadioRowUpdater(this, tagId, radio, titleView, title, infoView, info, linearLayout, view));
						// Every listener receives the same radios list, which keeps growing as
						// later rows are added.
						radio.setOnClickListener(new RadioGroupClickListener(this, radios, tagId, radio));
						}
					}
					new ContactAvatarLoader(this, urls, imageViews).start();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				fragment.tagsJson = null;
			}
		} else {
			fragment.tagsJson = null;
		}

	}
}
