package com.ixrara.ixnovia.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.SparseArray;

import com.ixrara.ixnovia.comm.IxnoViaApplication;
import com.ixrara.ixnovia.comm.SyncManager;
import com.ixrara.ixnovia.model.ContactInfo;
import com.ixrara.ixnovia.model.ScheduleItem;
import com.ixrara.ixnovia.model.UsageStatistics;
import com.ixrara.ixnovia.service.DataStore;
import com.ixrara.ixnovia.widget.ApiClient;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The carrier side of the app for one SIM: it sends the query and request SMS to the carrier,
 * keeps what is pending until the reply arrives or the timeout task fires, and tells the
 * registered listeners. Each province checker in bill/ extends it with the codes, numbers and reply
 * texts of its carrier and names its province code. Used as it is, it is the checker of a SIM whose
 * province is not known yet: it has no province code, sends nothing and handles no reply.
 *
 * Pending state is kept per check type (the province's own type codes): checkStartTimes holds the
 * token of the newest request of each type, which is the time its timeout task was made, and stays
 * until the reply is matched or the timeout fires; sentTimes holds the time the last SMS of each
 * type went out; pendingPayloads what a reply needs to be read (the month of a bill query, ...);
 * pendingMap the timeout task of each token.
 */
public class BaseSmsChecker {

	private static final String TAG = "BaseSmsChecker";

	public final Context context;
	/** The app's settings, where the values of each SIM are kept under keys ending with its IMSI. */
	public final SharedPreferences prefs;
	public final String imsi;
	public final String iccid;
	public final String deviceId;
	/** City of the SIM as the user chose it; 0 while none is chosen. */
	public volatile Integer cityId;
	/** The local store of notices, records and task states. */
	public final DataStore dataStore;
	/** The client of the app's server; also the parser of carrier replies. */
	public final ApiClient apiClient;
	/**
	 * The uploads of the day's usage to the server; the optimization asks it whether today's are
	 * done.
	 */
	public final SyncManager bizSync;

	/** Listeners of query results and request outcomes. */
	public final List<ResultListener> resultListeners = new CopyOnWriteArrayList<ResultListener>();
	/** Listeners of the full check and the optimization that follows it. */
	public final List<SyncListener> syncListeners = new CopyOnWriteArrayList<SyncListener>();

	public final SparseArray<Long> checkStartTimes = new SparseArray<Long>();
	public final SparseArray<Long> sentTimes = new SparseArray<Long>();
	public final SparseArray<Object> pendingPayloads = new SparseArray<Object>();
	public final Map<Long, TimerTask> pendingMap = new HashMap<Long, TimerTask>();
	/** Check type of each token sent through sendSmsWithTask. */
	private final Map<Long, Integer> tokenTypes = new HashMap<Long, Integer>();
	/** The newest token handed out by newToken. */
	private long lastToken;
	/** Runs the timeout tasks. */
	public final Timer timer = new Timer(true);

	public BaseSmsChecker(Context context) {
		this.context = context;
		prefs = context.getSharedPreferences("com.ixrara.ixnovia.SETTING_PREFS_NAME", Context.MODE_PRIVATE);
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String subscriberId = null;
		String serial = null;
		String device = null;
		try {
			subscriberId = manager.getSubscriberId();
			serial = manager.getSimSerialNumber();
			device = manager.getDeviceId();
		} catch (SecurityException e) {
			Log.d(TAG, "no access to the SIM", e);
		}
		imsi = subscriberId;
		iccid = serial;
		deviceId = device;
		cityId = Integer.valueOf(prefs.getInt("setting_city_id_" + imsi, 0));
		IxnoViaApplication app = (IxnoViaApplication) context.getApplicationContext();
		dataStore = app.getRecordStore();
		apiClient = app.getApiClient();
		bizSync = app.getSyncManager();
	}

	// ---- what a province names ----

	/**
	 * Code of the province whose replies this checker reads ("tj", "hlj", ...); null while no
	 * province is known.
	 */
	public String getProvinceCode() {
		return null;
	}

	/** Name of the SIM's province as the user chose it. */
	public String getName() {
		return prefs.getString("setting_province_name_" + imsi, null);
	}

	public Integer getCityId() {
		return cityId;
	}

	/** The SIM's phone number as the user entered it. */
	public String getUserNumber() {
		return prefs.getString("setting_user_mobile_" + imsi, null);
	}

	/**
	 * Tariff kind of a call to number: numberCityId is the city of the number, userCityId and
	 * userCityCode those of the SIM; 0 when it cannot be told.
	 */
	public int getNumberType(int numberCityId, String number, int userCityId, String userCityCode) {
		return 0;
	}

	/** Whether number is a mobile number of this carrier. */
	public boolean isMobileNumber(String number) {
		return false;
	}

	/** The message shown for a failed request of this type, worded for the user. */
	public String normalizeError(int type, int status, String message) {
		return message;
	}

	/** Monthly fee of the package of this kind, 0 when not known. */
	public double getFee(int type) {
		return 0D;
	}

	// ---- queries: maxAge is how old a stored reply may be (0 any age), timeout when the query gives up ----

	public void queryBaseInfo(long maxAge, long timeout) {
	}

	public void queryBalance(long maxAge, long timeout) {
	}

	/** The fees of this month so far. */
	public void queryBill(long maxAge, long timeout) {
	}

	/** What is left of the package (data, minutes, messages). */
	public void queryFreeUsage(long maxAge, long timeout) {
	}

	/** The businesses in use. */
	public void queryBizList(long maxAge, long timeout) {
	}

	/** The points score. */
	public void queryIntegral(long maxAge, long timeout) {
	}

	/** The bill of a past month (zero-based month). */
	public void queryMonthBill(int year, int month, long timeout) {
	}

	// ---- requests ----

	public void subscribeBiz(ContactInfo biz, String number, long timeout) {
	}

	public void unsubscribeBiz(String bizName, Integer index, long timeout) {
	}

	public void changePackage(String packageName, Integer packageId, String number, String body) {
	}

	public void exchangeIntegral(String giftName, Integer giftId, String number, String body, long timeout) {
	}

	/**
	 * The pending request checks drop what waited too long and tell whether a request of the kind
	 * is still running.
	 */
	public boolean checkPendingBiz(String number, String body, String param) {
		return false;
	}

	public boolean checkPendingUnsubscribe(String bizName) {
		return false;
	}

	public boolean checkPendingExchange(String giftName) {
		return false;
	}

	public boolean checkPendingPackageChange(String packageName) {
		return false;
	}

	public boolean isBizActive(String bizName) {
		return false;
	}

	/** Businesses of the stored list that the carrier's last reply no longer shows. */
	public List getUnsubscribableBizList(int type) {
		return new ArrayList();
	}

	/** Names of the businesses in use as the carrier's last reply lists them. */
	public List<String> getOpenedBizNames() {
		return new ArrayList<String>();
	}

	/** Data add-on packs (ContactInfo) worth suggesting when the package runs low. */
	public List getFlowSuggestions() {
		return new ArrayList();
	}

	/** Differences between the carrier's and the local counts of this month (TaskRecord). */
	public List getDiffRecords() {
		return new ArrayList();
	}

	// ---- replies ----

	/**
	 * Reads an incoming SMS; smsType tells where it came from (2 the SMS broadcast, 4 the message
	 * store). Returns whether it was the reply to something pending.
	 */
	public boolean handleSms(String number, String body, int smsType) {
		return false;
	}

	/**
	 * The pending checks (type, checkTime, param) that a reply from number may answer; null when
	 * the number is none of the carrier's.
	 */
	public List getPendingChecks(String number, String body) {
		return null;
	}

	// ---- optimization ----

	/** Runs the full check, step by step, before the optimization. */
	public void startOptimize() {
	}

	public boolean isOptimizing() {
		return false;
	}

	/** Keeps the optimization result of the server for this SIM. */
	public void applyOptimizeResult(String result) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("setting_optimize_result_" + imsi, result);
		editor.commit();
	}

	/**
	 * Tips of the kept optimization result whose items are of this type (2 data packages).
	 */
	public List<String> getTariffOptimizations(int type) {
		List<String> tips = new ArrayList<String>();
		String result = prefs.getString("setting_optimize_result_" + imsi, null);
		if (result == null) {
			return tips;
		}
		try {
			JSONObject json = new JSONObject(result).optJSONObject("result");
			JSONArray items = json != null ? json.optJSONArray("items") : null;
			if (items != null) {
				for (int i = 0; i < items.length(); i++) {
					JSONObject item = items.optJSONObject(i);
					if (item != null && String.valueOf(type).equals(item.optString("type"))) {
						tips.add(item.optString("tip"));
					}
				}
			}
		} catch (Exception e) {
			Log.d(TAG, "bad optimize result", e);
		}
		return tips;
	}

	/**
	 * The data warning settings of the server for this province: threshold in MB below which add-on
	 * packs are suggested, and the packs to suggest (ContactInfo); 9 MB and none when not set.
	 */
	public ScheduleItem loadNetSettings() {
		ScheduleItem settings = new ScheduleItem();
		settings.setThreshold(9);
		List recommendations = new ArrayList();
		String tip = prefs.getString("setting_net_tip_" + imsi, null);
		if (tip != null) {
			try {
				JSONObject json = new JSONObject(tip);
				settings.setThreshold(json.optInt("threshold", 9));
				JSONArray rows = json.optJSONArray("rows");
				for (int i = 0; rows != null && i < rows.length(); i++) {
					JSONObject row = rows.optJSONObject(i);
					if (row == null) {
						continue;
					}
					ContactInfo pack = new ContactInfo();
					pack.setName("net");
					pack.setTitle(row.optString("name"));
					pack.setUrl(row.optString("instruction"));
					pack.setDescription(row.optString("accessNumber"));
					pack.setRegion(row.optString("matchWord"));
					pack.setImagePath(row.optString("summary"));
					pack.setContent(row.optString("content"));
					recommendations.add(pack);
				}
			} catch (Exception e) {
				Log.d(TAG, "bad net tip", e);
			}
		}
		settings.setRecommendations(recommendations);
		return settings;
	}

	/** Keeps the score the server gave for the uploaded usage. */
	public void saveScore(String result) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("setting_score_" + imsi, result);
		editor.commit();
	}

	/** Keeps the tip of this kind (1 data, 2 balance) shown on the home screen. */
	public void saveTip(int kind, String tip) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("setting_tip_" + kind + "_" + imsi, tip);
		editor.commit();
	}

	// ---- local counts ----

	/**
	 * Sums the records of this type (2 outgoing call seconds, 4 sent messages); day and month count
	 * back from today, -1 leaves that bound out. adjusted adds what was used this month before the
	 * app counted, as the carrier reported it.
	 */
	public long sumUsage(int type, int day, int month, boolean adjusted) {
		long sum = dataStore.sumUsage(type, day, month, imsi);
		if (adjusted && day == -1 && month == 0) {
			Calendar now = Calendar.getInstance();
			sum += uncounted(now.get(Calendar.YEAR), now.get(Calendar.MONTH), type);
		}
		return sum;
	}

	/**
	 * Counts the records of this type in a month (zero-based), or on one day of it when day is
	 * above 0; adjusted as in sumUsage.
	 */
	public int countUsage(int type, int year, int month, int day, boolean adjusted) {
		Calendar now = Calendar.getInstance();
		int monthsBack = (now.get(Calendar.YEAR) - year) * 12 + now.get(Calendar.MONTH) - month;
		long count;
		if (day > 0) {
			Calendar date = Calendar.getInstance();
			date.set(year, month, day);
			long daysBack = (startOfDay(now) - startOfDay(date)) / (24L * 3600 * 1000);
			count = dataStore.sumUsage(type, (int) daysBack, -1, imsi);
		} else {
			count = dataStore.sumUsage(type, -1, monthsBack, imsi);
			if (adjusted) {
				count += uncounted(year, month, type);
			}
		}
		return (int) count;
	}

	/**
	 * Mobile traffic of a month (zero-based); adjusted puts what was used before the app counted
	 * into the extra bytes.
	 */
	public UsageStatistics getMonthStatistics(int year, int month, boolean adjusted) {
		UsageStatistics stat = dataStore.getMonthlyTrafficSummary(imsi, year, month);
		if (adjusted && stat != null) {
			stat.setExtraBytes(getFreeQuota(year, month, 0));
		}
		return stat;
	}

	/**
	 * Bytes of a month used before the app counted them, as the carrier reported; day is not used.
	 */
	public long getFreeQuota(int year, int month, int day) {
		return uncounted(year, month, 0);
	}

	/**
	 * Reads "setting_check_free" + imsi, written as year and zero-based month joined, then
	 * ":network,sms,call". kind 0 gives the bytes, 4 the messages, 2 the call seconds; 0 for another
	 * month.
	 */
	private long uncounted(int year, int month, int kind) {
		String free = prefs.getString("setting_check_free" + imsi, null);
		if (free == null || !free.startsWith(String.valueOf(year) + month + ":")) {
			return 0L;
		}
		String[] values = free.substring(free.indexOf(':') + 1).split(",");
		int index = kind == 4 ? 1 : kind == 2 ? 2 : 0;
		try {
			return Long.parseLong(values[index]);
		} catch (RuntimeException e) {
			return 0L;
		}
	}

	private static long startOfDay(Calendar cal) {
		Calendar day = (Calendar) cal.clone();
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		return day.getTimeInMillis();
	}

	// ---- sending and pending state ----

	/**
	 * Sends body to number as a check of this type; when no reply ends it within timeout ms the
	 * listeners are told the check timed out.
	 */
	public void sendSms(String number, String body, int type, Object payload, long timeout) {
		sendSmsWithTask(number, body, type, payload, new QueryTimeoutTask(this, type), timeout);
	}

	/**
	 * Sends body to number as a check of this type and schedules task, its timeout, after delay ms.
	 * The token of the check is the task's own (from newToken when it was made) when it is a
	 * SyncTimeoutTask.
	 */
	public void sendSmsWithTask(String number, String body, int type, Object payload, TimerTask task, long delay) {
		long now = System.currentTimeMillis();
		long token = task instanceof SyncTimeoutTask ? ((SyncTimeoutTask) task).expectedToken : newToken();
		synchronized (pendingMap) {
			checkStartTimes.put(type, Long.valueOf(token));
			sentTimes.put(type, Long.valueOf(now));
			if (payload != null) {
				pendingPayloads.put(type, payload);
			} else {
				pendingPayloads.remove(type);
			}
			pendingMap.put(Long.valueOf(token), task);
			tokenTypes.put(Long.valueOf(token), Integer.valueOf(type));
		}
		timer.schedule(task, delay);
		Log.d(TAG, "send type=" + type + " to " + number + ": " + body);
		SmsManager.getDefault().sendTextMessage(number, null, body, null, null);
	}

	/**
	 * A new check's token: the time in ms, or one more than the previous token when that is not
	 * below it, so that checks sent in the same millisecond keep tokens of their own.
	 */
	synchronized long newToken() {
		lastToken = Math.max(System.currentTimeMillis(), lastToken + 1);
		return lastToken;
	}

	/**
	 * Ends the check whose token is token: cancels its timeout task and records how it ended
	 * (the kind of SMS that answered it, or a timeout status).
	 */
	public void removeTask(long token, int status) {
		TimerTask task;
		Integer type;
		synchronized (pendingMap) {
			task = pendingMap.remove(Long.valueOf(token));
			type = tokenTypes.remove(Long.valueOf(token));
		}
		if (task != null) {
			task.cancel();
			timer.purge();
		}
		dataStore.updateTaskStatus(token, type != null ? type.intValue() : -1, status);
	}

	/** Tells every result listener that the check of this type ended with message. */
	public void notifyCallbacks(int type, String message) {
		for (ResultListener listener : resultListeners) {
			listener.onBalanceUpdated(type, message);
		}
	}

	/**
	 * A reply of this type that could not be read: logged with when the check started and ended.
	 */
	public void reportError(Throwable error, int type, long start, long end, String body) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(start);
		reportError(error, type, start, end, body, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1);
	}

	/** As reportError, for a reply about the month (one-based) of year. */
	public void reportError(Throwable error, int type, long start, long end, String body, int year, int month) {
		Log.e(TAG, "unread reply of " + getProvinceCode() + " type " + type + " for " + year + "-" + month
				+ " (" + (end - start) + " ms): " + body, error);
	}

	// ---- requests that timed out ----

	/**
	 * Drops what this checker keeps of a request whose timeout task has fired and told the
	 * listeners: key is the name its start time is kept under (business key, gift or package name),
	 * text the SMS text or sender its reply was awaited from (null when none), item the request
	 * itself (ContactInfo, PagedItem, RecordInfo). type is the checker's check type of the request,
	 * -1 for a business order. The shared timeout tasks of bill/ call it; a province checker
	 * overrides it with its own lists.
	 */
	public void dropRequest(int type, String key, String text, Object item) {
	}

	/**
	 * Ends a full check (startOptimize) that did not finish in time: drops the steps still to run
	 * and clears the running flag. Returns whether steps were still pending, false when the check
	 * had already finished. The shared OptimizeTimeoutTask of bill/ calls it; a province checker
	 * overrides it with its own list of steps.
	 */
	public boolean stopOptimize() {
		return false;
	}

	/**
	 * Ends a business order with its outcome: the checker drops the order from what it keeps,
	 * stores status on its record and tells the listeners (onOrderResult with title and message,
	 * success as given). smsType is the kind of SMS that brought the outcome, -1 when none did. The
	 * shared order threads of bill/ call it; a province checker overrides it with its own.
	 */
	public void finishTask(ContactInfo biz, String title, String message, int status, boolean success, int smsType) {
	}
}
