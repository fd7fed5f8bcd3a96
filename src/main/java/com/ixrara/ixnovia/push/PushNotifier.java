package com.ixrara.ixnovia.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.ixnovia.BullActivity;
import com.ixnovia.R;
import com.ixrara.ixnovia.widget.ApiClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the server's bulletins and pushed messages as a notification that opens BullActivity.
 * A message is a JSONObject with id (the push id BullActivity acknowledges), type (BullActivity's
 * tipType, -1 when absent), title, content, and optionally subType, objId, content2, btnName,
 * isShare, className and name, which are passed on as extras of the same names.
 */
public class PushNotifier {

	private static final String TAG = "PushNotifier";

	private final String iccid;
	private final Context context;
	private final ApiClient apiClient;
	private final NotificationManager notificationManager;
	private final int notificationId;

	public PushNotifier(String iccid, Context context, ApiClient apiClient,
			NotificationManager notificationManager, int notificationId) {
		this.iccid = iccid;
		this.context = context;
		this.apiClient = apiClient;
		this.notificationManager = notificationManager;
		this.notificationId = notificationId;
	}

	/**
	 * Asks the server for the bulletins newer than the last one shown to this SIM and shows each.
	 * The highest id shown is kept per subscriber, so a bulletin is shown once. Runs the request on
	 * the calling thread.
	 */
	public void checkBulletin(String imsi) {
		SharedPreferences prefs = context.getSharedPreferences(
				"com.ixrara.ixnovia.SETTING_PREFS_NAME", 0);
		String key = "setting_bull_last_id_" + imsi;
		int lastId = prefs.getInt(key, 0);
		String result = apiClient.fetchBulletins(imsi, lastId);
		if (result == null) {
			return;
		}
		try {
			JSONArray rows = new JSONObject(result).optJSONArray("rows");
			if (rows == null) {
				return;
			}
			int maxId = lastId;
			for (int i = 0; i < rows.length(); i++) {
				JSONObject message = rows.optJSONObject(i);
				if (message != null && message.optInt("id") > lastId) {
					handlePushMessage(message);
					maxId = Math.max(maxId, message.optInt("id"));
				}
			}
			if (maxId != lastId) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt(key, maxId);
				editor.commit();
			}
		} catch (JSONException e) {
			Log.d(TAG, "bulletins of " + iccid + " unreadable", e);
		}
	}

	/**
	 * Posts the message as a notification whose tap opens BullActivity with the message's fields.
	 */
	public void handlePushMessage(JSONObject message) {
		String title = message.optString("title", "");
		String content = message.optString("content", "");
		int pushId = message.optInt("id", -1);

		Intent intent = new Intent(context, BullActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("pushId", pushId);
		intent.putExtra("tipType", message.optInt("type", -1));
		intent.putExtra("title", title);
		intent.putExtra("content", content);
		if (message.has("subType")) {
			intent.putExtra("subType", message.optInt("subType"));
		}
		if (message.has("objId")) {
			intent.putExtra("objId", message.optInt("objId"));
		}
		if (message.has("content2")) {
			intent.putExtra("content2", message.optString("content2"));
		}
		if (message.has("btnName")) {
			intent.putExtra("btnName", message.optString("btnName"));
		}
		intent.putExtra("isShare", message.optBoolean("isShare", false));
		if (message.has("className")) {
			intent.putExtra("className", message.optString("className"));
		}
		if (message.has("name")) {
			intent.putExtra("name", message.optString("name"));
		}

		// The push id as request code keeps one pending intent, with its own extras, per message.
		PendingIntent contentIntent = PendingIntent.getActivity(context, pushId, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.ic_launcher).setTicker(title)
				.setContentTitle(title).setContentText(content)
				.setWhen(System.currentTimeMillis()).setContentIntent(contentIntent)
				.setAutoCancel(true).getNotification();
		notificationManager.notify(String.valueOf(pushId), notificationId, notification);
	}
}
