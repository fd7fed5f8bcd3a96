/*
 * Background thread that fetches the detail JSON for the fragment's position, takes detail.content
 * from it and posts that HTML to the fragment's handler. A null response or a missing key posts
 * nothing.
 */
package com.ixnovia;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

// 获取资讯内容，并解析html文本
class PlayDetailContentLoader extends Thread {
	final PlayDetailLoader loader;

	PlayDetailContentLoader(PlayDetailLoader playDetailLoader) {
		this.loader = playDetailLoader;
	}
	@Override
	public void run() {
		String jsonstr = loader.fragment.uiHandler.getDetail(loader.fragment.position);
		if (jsonstr != null) { 
			try {
				JSONObject json = new JSONObject(jsonstr);
				json = json.getJSONObject("detail");
				final String content = json.getString("content");
				
				loader.fragment.handler.post(new PlayDetailHtmlUpdater(this,content));
			} catch (JSONException e) {
				Log.d(PlayDetailFragment.TAG,null,e);
			}
		}
	}
	
}
