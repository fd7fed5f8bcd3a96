/*
 * Background thread that loads the growth task list and posts its rows to the UI. When the
 * fragment's tasksJson is null, it queries by subscriber id between a waiting runnable and a
 * waiting-clear runnable. The reply is also saved in shared preferences under server_growth_task.
 * The cached or new text is then parsed: its rows array goes to TaskTipsUpdater, and a null or
 * unparseable reply posts TipsEmptyUpdater.
 */
package com.ixnovia;

import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class MyTaskLoaderThread extends Thread {

	final MyTaskFragment fragment;


	MyTaskLoaderThread(MyTaskFragment fragment) {
		this.fragment = fragment;
	}


	@Override
	public void run() {
		// tasksJson caches the response. Only a null value starts a new query.
		if (fragment.tasksJson == null) {
			fragment.handler.post(new MyTaskWaitingRunnable(this));
			TelephonyManager tm = (TelephonyManager) fragment.rootView
					.getContext().getSystemService("phone");
			String imsi = tm.getSubscriberId();
			fragment.tasksJson = fragment.settings.queryGrowthTasks(imsi);
			// cache the server response in the settings preferences
			SharedPreferences prefs = fragment.rootView
					.getContext()
					.getSharedPreferences(
							"com.ixrara.ixnovia.SETTING_PREFS_NAME", 0);
			SharedPreferences.Editor editor = prefs.edit();
			// A null reply is written as null, which SharedPreferences treats as removing the key.
			editor.putString("server_growth_task", fragment.tasksJson);
			// commit writes synchronously, so it blocks this background thread and not the UI.
			editor.commit();
			fragment.handler.post(new MyTaskWaitingClearRunnable(this));
		}

		if (fragment.tasksJson != null) {
			try {
				JSONObject root = new JSONObject(fragment.tasksJson);
				// optJSONArray returns null when rows is missing or not an array, and
				// TaskTipsUpdater receives that null.
				JSONArray array = root.optJSONArray("rows");
				fragment.handler.post(new TaskTipsUpdater(this, array));
			} catch (JSONException e) {
				Log.d(fragment.TAG, "解析json数据出错", e);
				fragment.handler.post(new TipsEmptyUpdater(this));
			}
		} else {
			fragment.handler.post(new TipsEmptyUpdater(this));
		}
	}
}
