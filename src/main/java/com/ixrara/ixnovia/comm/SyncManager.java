package com.ixrara.ixnovia.comm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.ixnovia.BullActivity;
import com.ixnovia.R;
import com.ixrara.ixnovia.model.SyncState;
import com.ixrara.ixnovia.model.UsageStatistics;
import com.ixrara.ixnovia.service.DataStore;
import com.ixrara.ixnovia.widget.ApiClient;
import com.ixrara.ixnovia.widget.SystemInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The uploads of what the app stored locally to the app's own server, the server's settings of
 * the timed jobs (TimerExecutor), and the tips those jobs give. One instance, from
 * IxnoViaApplication.getSyncManager(), serves the service and the checkers.
 *
 * Record uploads (uses, shares, businesses, exchanges, package changes, differences) send only the
 * rows added since the last upload of that kind: the highest row id sent is kept per SIM under
 * setting_upload_KIND_IMSI. The day uploads send the whole day; with onlyOnce a day already sent
 * is not sent again. Months are zero-based, as Calendar.MONTH gives them.
 */
public class SyncManager {

	private static final String TAG = "SyncManager";
	private static final int NET_TIP_ID = 10600;
	private static final int SHARE_TIP_ID = 10601;
	private static final int TASK_TIP_ID = 10602;
	private static final int SYNC_ID = 10603;
	private static final long DAY_MILLIS = 86400000L;

	private final Context context;
	private final SharedPreferences prefs;
	private final DataStore dataStore;
	private final ApiClient apiClient;

	public SyncManager(IxnoViaApplication app) {
		context = app;
		prefs = app.getSharedPreferences(IxnoViaService.PREFS_NAME, Context.MODE_PRIVATE);
		dataStore = app.getRecordStore();
		apiClient = app.getApiClient();
	}

	// ---- the timed jobs ----

	/**
	 * Asks the server for the timed jobs of the SIM's province and keeps the reply under
	 * setting_timer_exec_IMSI; false when no usable reply came.
	 */
	public boolean fetchTimerConfig(SharedPreferences prefs, String imsi, String province) {
		String reply = apiClient.getTimerConfig(imsi, province);
		if (reply == null) {
			return false;
		}
		try {
			if (new JSONObject(reply).optJSONArray("timers") == null) {
				return false;
			}
		} catch (JSONException e) {
			Log.d(TAG, "bad timer config", e);
			return false;
		}
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("setting_timer_exec_" + imsi, reply);
		editor.commit();
		return true;
	}

	/**
	 * Turns the timer config ({"timers":[{"types":[..], "interval":ms | "days":[..], "hours":[..],
	 * "active", "province"}]}) into the tasks of the lists, which it replaces. A timer with an
	 * interval goes to intervalTasks, others to calendarTasks; a timer of another province is left
	 * out. A config that cannot be read leaves the lists as they were. A timer that stands in its
	 * place unchanged keeps its task, with the ticks and runs counted so far (see replaceTasks).
	 */
	public void parseTimerTasks(String config, String province, List intervalTasks,
			List calendarTasks) {
		if (config == null) {
			return;
		}
		List intervals = new ArrayList();
		List calendars = new ArrayList();
		try {
			JSONArray timers = new JSONObject(config).optJSONArray("timers");
			for (int i = 0; timers != null && i < timers.length(); i++) {
				JSONObject timer = timers.optJSONObject(i);
				if (timer == null) {
					continue;
				}
				String code = timer.isNull("province") ? "" : timer.optString("province", "");
				if (code.length() > 0 && !code.equals(province)) {
					continue;
				}
				SyncState task = new SyncState();
				task.setActive(timer.optBoolean("active", true));
				task.setTypes(toSet(timer.optJSONArray("types")));
				long interval = timer.optLong("interval", 0L);
				if (interval > 0) {
					task.setInterval(interval);
					intervals.add(task);
				} else {
					task.setDays(toSet(timer.optJSONArray("days")));
					task.setHours(toSet(timer.optJSONArray("hours")));
					calendars.add(task);
				}
			}
		} catch (JSONException e) {
			Log.d(TAG, "bad timer config", e);
			return;
		}
		replaceTasks(intervalTasks, intervals);
		replaceTasks(calendarTasks, calendars);
	}

	/** The numbers in their order; null for no array. */
	private static Set toSet(JSONArray values) {
		if (values == null) {
			return null;
		}
		Set set = new LinkedHashSet();
		for (int i = 0; i < values.length(); i++) {
			set.add(Integer.valueOf(values.optInt(i)));
		}
		return set;
	}

	// ---- record uploads ----

	/** The screens used (closed uses only), with the device they were used on. */
	public boolean uploadUse(String deviceId, String imsi) {
		return uploadNewRows("use", imsi, deviceId, "module_use_log", "imsi = ? AND end_time > 0",
				new String[] { String.valueOf(imsi) });
	}

	/** The share messages sent from this device. */
	public boolean uploadShare(String deviceId, String imsi) {
		return uploadNewRows("share", imsi, deviceId, "share_record", null, null);
	}

	/** The businesses opened and cancelled by SMS. */
	public boolean uploadBiz(String imsi) {
		return uploadNewRows("biz", imsi, null, "business_record", "imsi = ?",
				new String[] { String.valueOf(imsi) });
	}

	/** The points exchanges asked for by SMS. */
	public boolean uploadIntegral(String imsi) {
		return uploadNewRows("integral", imsi, null, "exchange_record", "imsi = ?",
				new String[] { String.valueOf(imsi) });
	}

	/** The package changes asked for by SMS. */
	public boolean uploadTariff(String imsi) {
		return uploadNewRows("tariff", imsi, null, "package_change_record", "imsi = ?",
				new String[] { String.valueOf(imsi) });
	}

	/** The differences between local counting and the carrier's figures. */
	public boolean uploadDiff(String imsi) {
		return uploadNewRows("diff", imsi, null, "diff_record", "imsi = ?",
				new String[] { String.valueOf(imsi) });
	}

	/**
	 * Sends the rows of table added since the last upload of this kind; a deviceId is added to
	 * each row. True when there was nothing new or the server took the rows.
	 */
	private boolean uploadNewRows(String kind, String imsi, String deviceId, String table,
			String selection, String[] selectionArgs) {
		String key = "setting_upload_" + kind + "_" + imsi;
		long lastId = prefs.getLong(key, 0L);
		String where = "_id > ?" + (selection == null ? "" : " AND " + selection);
		String[] whereArgs = new String[selectionArgs == null ? 1 : selectionArgs.length + 1];
		whereArgs[0] = String.valueOf(lastId);
		for (int i = 1; i < whereArgs.length; i++) {
			whereArgs[i] = selectionArgs[i - 1];
		}
		JSONArray rows = readRows(table, where, whereArgs, "_id");
		if (rows.length() == 0) {
			return true;
		}
		long maxId = lastId;
		try {
			for (int i = 0; i < rows.length(); i++) {
				JSONObject row = rows.getJSONObject(i);
				maxId = Math.max(maxId, row.optLong("_id"));
				if (deviceId != null) {
					row.put("device_id", deviceId);
				}
			}
		} catch (JSONException e) {
			return false;
		}
		if (!send(kind, imsi, rows)) {
			return false;
		}
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(key, maxId);
		editor.commit();
		return true;
	}

	// ---- traffic and the app ----

	/** This month's and today's mobile and total traffic. */
	public boolean uploadNet(String imsi) {
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		JSONArray rows = new JSONArray();
		rows.put(trafficRow(dataStore.getMonthlyTrafficSummary(imsi, year, month), year, month, 0));
		int day = c.get(Calendar.DAY_OF_MONTH);
		rows.put(trafficRow(dataStore.getDailyTrafficSummary(imsi, year, month, day), year, month, day));
		return send("net", imsi, rows);
	}

	/** This month's traffic of each app, by day. */
	public boolean uploadNetDetail(String imsi) {
		Calendar c = Calendar.getInstance();
		JSONArray rows = readRows("traffic_stats_app", "imsi = ? AND year = ? AND month = ?",
				new String[] { String.valueOf(imsi), String.valueOf(c.get(Calendar.YEAR)),
						String.valueOf(c.get(Calendar.MONTH)) }, "day, package_name");
		return rows.length() == 0 || send("netDetail", imsi, rows);
	}

	/** That the app runs: its version, the phone and the time. */
	public boolean uploadAppRun(String imsi) {
		JSONObject row = new JSONObject();
		try {
			row.put("version", SystemInfo.getAppVersion(context));
			row.put("os", Build.VERSION.RELEASE);
			row.put("model", Build.MODEL);
			row.put("time", System.currentTimeMillis());
		} catch (JSONException e) {
			return false;
		}
		return send("appRun", imsi, new JSONArray().put(row));
	}

	// ---- the uploads of one day ----

	/** The day's mobile and total traffic. */
	public boolean uploadDayStat(int year, int month, int day, String imsi) {
		JSONArray rows = new JSONArray();
		rows.put(trafficRow(dataStore.getDailyTrafficSummary(imsi, year, month, day), year, month, day));
		return send("dayStat", imsi, rows);
	}

	/**
	 * The day's calls and messages (what the carrier charges for). onlyOnce: a day already sent
	 * (setting_upload_charge_Y_M_D_IMSI in prefs) is not sent again.
	 */
	public boolean saveChargePoints(int year, int month, int day, String imsi,
			SharedPreferences prefs, boolean onlyOnce) {
		Calendar start = new GregorianCalendar(year, month, day);
		Calendar end = (Calendar) start.clone();
		end.add(Calendar.DAY_OF_MONTH, 1);
		return uploadDay("charge", year, month, day, imsi, prefs, onlyOnce, "call_sms_record",
				"imsi = ? AND time >= ? AND time < ?", new String[] { String.valueOf(imsi),
						String.valueOf(start.getTimeInMillis()), String.valueOf(end.getTimeInMillis()) });
	}

	/**
	 * The carrier's replies about the day (its bill and usage notices). onlyOnce as in
	 * saveChargePoints (setting_upload_bill_Y_M_D_IMSI).
	 */
	public boolean saveDayBill(int year, int month, int day, String imsi, SharedPreferences prefs,
			boolean onlyOnce) {
		return uploadDay("bill", year, month, day, imsi, prefs, onlyOnce, "notice",
				"imsi = ? AND year = ? AND month = ? AND day = ?", new String[] {
						String.valueOf(imsi), String.valueOf(year), String.valueOf(month),
						String.valueOf(day) });
	}

	private boolean uploadDay(String kind, int year, int month, int day, String imsi,
			SharedPreferences prefs, boolean onlyOnce, String table, String selection,
			String[] selectionArgs) {
		String key = "setting_upload_" + kind + "_" + year + "_" + month + "_" + day + "_" + imsi;
		if (onlyOnce && prefs.getBoolean(key, false)) {
			return true;
		}
		JSONArray rows = readRows(table, selection, selectionArgs, "_id");
		if (!send(kind, imsi, rows)) {
			return false;
		}
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(key, true);
		editor.commit();
		return true;
	}

	// ---- the user ----

	/**
	 * Sends the number, city, brand name and phone model when they differ from what was sent last
	 * (kept under setting_user_info_sent_IMSI).
	 */
	public void updateUserInfo(String imsi, String deviceId, String mobile, int cityId,
			String brandName, String deviceModel) {
		String sent = mobile + "|" + cityId + "|" + brandName + "|" + deviceModel;
		String key = "setting_user_info_sent_" + imsi;
		if (sent.equals(prefs.getString(key, null))) {
			return;
		}
		if (isSuccess(apiClient.updateUserInfo(imsi, deviceId, mobile, cityId, brandName, deviceModel))) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(key, sent);
			editor.commit();
		}
	}

	// ---- tips ----

	/**
	 * Keeps the server's data warning of the province (threshold and add-on packs) under
	 * setting_net_tip_IMSI, where the checkers' loadNetSettings reads it.
	 */
	public void loadNetTip(SharedPreferences prefs, String province) {
		String imsi = readSim()[0];
		String reply = apiClient.getNetTip(province);
		if (reply == null) {
			return;
		}
		try {
			if (new JSONObject(reply).optJSONArray("rows") == null) {
				return;
			}
		} catch (JSONException e) {
			Log.d(TAG, "bad net tip", e);
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("setting_net_tip_" + imsi, reply);
		editor.commit();
	}

	/**
	 * Once a month, suggests the first add-on pack of the kept data warning in a notification
	 * (the tip's "加流量" button); the time shown is kept under setting_net_tip_tiptime_IMSI.
	 */
	public void tipNet() {
		String imsi = readSim()[0];
		String tip = prefs.getString("setting_net_tip_" + imsi, null);
		if (tip == null) {
			return;
		}
		String timeKey = "setting_net_tip_tiptime_" + imsi;
		Calendar now = Calendar.getInstance();
		Calendar shown = Calendar.getInstance();
		shown.setTimeInMillis(prefs.getLong(timeKey, 0L));
		if (shown.get(Calendar.YEAR) == now.get(Calendar.YEAR)
				&& shown.get(Calendar.MONTH) == now.get(Calendar.MONTH)) {
			return;
		}
		JSONArray rows;
		try {
			rows = new JSONObject(tip).optJSONArray("rows");
		} catch (JSONException e) {
			return;
		}
		JSONObject pack = rows == null ? null : rows.optJSONObject(0);
		if (pack == null) {
			return;
		}
		showTip(NET_TIP_ID, 2, "流量包推荐", pack.optString("content", pack.optString("summary")), false);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(timeKey, now.getTimeInMillis());
		editor.commit();
	}

	/**
	 * Once a week, asks the user to share the app with friends (the tip's share button); the time
	 * is kept under setting_share_tiptime.
	 */
	public void tipShare(SharedPreferences prefs) {
		long now = System.currentTimeMillis();
		long last = prefs.getLong("setting_share_tiptime", 0L);
		if (now - last < 7 * DAY_MILLIS) {
			return;
		}
		showTip(SHARE_TIP_ID, -1, "分享给好友", "觉得好用就分享给好友吧，一起省话费、管流量。", true);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("setting_share_tiptime", now);
		editor.commit();
	}

	/**
	 * Once a day, tells how many growth tasks the user has not done yet; the time is kept under
	 * setting_task_tiptime.
	 */
	public void tipTask(SharedPreferences prefs) {
		long now = System.currentTimeMillis();
		if (now - prefs.getLong("setting_task_tiptime", 0L) < DAY_MILLIS) {
			return;
		}
		String imsi = readSim()[0];
		String reply = apiClient.queryGrowthTasks(imsi);
		if (reply == null) {
			return;
		}
		int open = 0;
		try {
			JSONArray rows = new JSONObject(reply).optJSONArray("rows");
			for (int i = 0; rows != null && i < rows.length(); i++) {
				JSONObject task = rows.optJSONObject(i);
				if (task != null && task.optInt("finishNum", 0) == 0) {
					open++;
				}
			}
		} catch (JSONException e) {
			Log.d(TAG, "bad growth tasks", e);
			return;
		}
		if (open == 0) {
			return;
		}
		showTip(TASK_TIP_ID, 8, "成长任务", "您还有" + open + "个成长任务未完成，完成任务可得经验。", false);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("setting_task_tiptime", now);
		editor.commit();
	}

	/**
	 * Keeps the server's business recommendations (setting_biz_recommend), which CallSmsListener
	 * offers after calls; a reply without rows keeps the old ones.
	 */
	public void tipBizRecommend(SharedPreferences prefs) {
		String reply = apiClient.fetchBizRecommend();
		if (reply == null) {
			return;
		}
		try {
			JSONArray rows = new JSONObject(reply).optJSONArray("rows");
			if (rows == null || rows.length() == 0) {
				return;
			}
		} catch (JSONException e) {
			Log.d(TAG, "bad biz recommend", e);
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("setting_biz_recommend", reply);
		editor.commit();
	}

	// ---- the menu's sync ----

	/**
	 * Uploads everything now, on a thread of its own, after delayMillis: the traffic, the records
	 * and today's data. showResult: a notification tells whether all was taken.
	 */
	public void startSync(final boolean showResult, final int delayMillis) {
		new Thread() {
			@Override
			public void run() {
				if (delayMillis > 0) {
					try {
						Thread.sleep(delayMillis);
					} catch (InterruptedException e) {
						return;
					}
				}
				String[] sim = readSim();
				String imsi = sim[0];
				Calendar c = Calendar.getInstance();
				int year = c.get(Calendar.YEAR);
				int month = c.get(Calendar.MONTH);
				int day = c.get(Calendar.DAY_OF_MONTH);
				boolean ok = uploadNet(imsi);
				ok &= uploadNetDetail(imsi);
				ok &= uploadUse(sim[1], imsi);
				ok &= uploadShare(sim[1], imsi);
				ok &= uploadBiz(imsi);
				ok &= uploadIntegral(imsi);
				ok &= uploadTariff(imsi);
				ok &= uploadDiff(imsi);
				ok &= uploadDayStat(year, month, day, imsi);
				ok &= saveChargePoints(year, month, day, imsi, prefs, false);
				ok &= saveDayBill(year, month, day, imsi, prefs, false);
				if (showResult) {
					showTip(SYNC_ID, -1, "数据同步", ok ? "数据已同步到服务器。" : "同步未完成，请稍后再试。", false);
				}
			}
		}.start();
	}

	// ---- helpers ----

	/** The SIM's IMSI and the device id; null where there is no access. */
	private String[] readSim() {
		String[] sim = new String[2];
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			sim[0] = manager.getSubscriberId();
			sim[1] = manager.getDeviceId();
		} catch (SecurityException e) {
			Log.d(TAG, "no access to the SIM", e);
		}
		return sim;
	}

	private static JSONObject trafficRow(UsageStatistics stat, int year, int month, int day) {
		JSONObject row = new JSONObject();
		try {
			row.put("year", year);
			row.put("month", month);
			row.put("day", day);
			row.put("mobileRx", stat.getReceivedBytes());
			row.put("mobileTx", stat.getSentBytes());
			row.put("totalRx", stat.getTotalReceivedBytes());
			row.put("totalTx", stat.getTotalSentBytes());
		} catch (JSONException e) {
			Log.d(TAG, "traffic row", e);
		}
		return row;
	}

	/** The rows of a table as JSON objects of their columns. */
	private JSONArray readRows(String table, String selection, String[] selectionArgs, String orderBy) {
		JSONArray rows = new JSONArray();
		Cursor cursor = dataStore.getReadableDatabase().query(table, null, selection,
				selectionArgs, null, null, orderBy);
		try {
			while (cursor.moveToNext()) {
				JSONObject row = new JSONObject();
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					switch (cursor.getType(i)) {
					case Cursor.FIELD_TYPE_INTEGER:
						row.put(cursor.getColumnName(i), cursor.getLong(i));
						break;
					case Cursor.FIELD_TYPE_FLOAT:
						row.put(cursor.getColumnName(i), cursor.getDouble(i));
						break;
					case Cursor.FIELD_TYPE_NULL:
						break;
					default:
						row.put(cursor.getColumnName(i), cursor.getString(i));
					}
				}
				rows.put(row);
			}
		} catch (JSONException e) {
			Log.d(TAG, "row of " + table, e);
		} finally {
			cursor.close();
		}
		return rows;
	}

	private boolean send(String kind, String imsi, JSONArray rows) {
		return isSuccess(apiClient.uploadRecords(kind, imsi, rows.toString()));
	}

	private static boolean isSuccess(String reply) {
		if (reply == null) {
			return false;
		}
		try {
			return new JSONObject(reply).optBoolean("success", false);
		} catch (JSONException e) {
			return false;
		}
	}

	/**
	 * A notification that opens the tip in BullActivity; tipType picks its button, share adds the
	 * share button.
	 */
	private void showTip(int notifyId, int tipType, String title, String content, boolean share) {
		Intent intent = new Intent(context, BullActivity.class);
		intent.putExtra("tipType", tipType);
		intent.putExtra("title", title);
		intent.putExtra("content", content);
		intent.putExtra("isShare", share);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pending = PendingIntent.getActivity(context, notifyId, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		Notification.Builder builder = Build.VERSION.SDK_INT >= 26
				? new Notification.Builder(context, IxnoViaService.CHANNEL_ID) : new Notification.Builder(context);
		Notification notification = builder.setSmallIcon(R.drawable.ic_launcher).setTicker(title)
				.setContentTitle(title).setContentText(content).setContentIntent(pending)
				.setAutoCancel(true).build();
		NotificationManager manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(notifyId, notification);
	}

	/**
	 * Puts the parsed timer tasks in place of the old ones. One whose settings are unchanged stays,
	 * with its counts, and the list changes in size only when the number of timers does: the timed
	 * jobs fetch the config again (type 1000) while they walk the interval tasks, and an hourly
	 * fetch must not set the longer timers back to no tick.
	 */
	private static void replaceTasks(List tasks, List parsed) {
		for (int i = 0; i < parsed.size(); i++) {
			SyncState task = (SyncState) parsed.get(i);
			if (i >= tasks.size()) {
				tasks.add(task);
			} else if (!sameSettings((SyncState) tasks.get(i), task)) {
				tasks.set(i, task);
			}
		}
		while (tasks.size() > parsed.size()) {
			tasks.remove(tasks.size() - 1);
		}
	}

	private static boolean sameSettings(SyncState a, SyncState b) {
		return a.isActive() == b.isActive() && a.getInterval() == b.getInterval()
				&& same(a.getTypes(), b.getTypes()) && same(a.getDays(), b.getDays())
				&& same(a.getHours(), b.getHours());
	}

	private static boolean same(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}
}
