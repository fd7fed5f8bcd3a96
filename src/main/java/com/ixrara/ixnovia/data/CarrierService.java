package com.ixrara.ixnovia.data;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;
import android.provider.CallLog;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.util.SparseArray;

import com.ixrara.ixnovia.comm.IxnoViaApplication;
import com.ixrara.ixnovia.comm.IxnoViaBinder;
import com.ixrara.ixnovia.comm.IxnoViaService;
import com.ixrara.ixnovia.model.ContactInfo;
import com.ixrara.ixnovia.model.PriorityItem;
import com.ixrara.ixnovia.model.RankedItem;
import com.ixrara.ixnovia.model.UsageStatistics;
import com.ixrara.ixnovia.service.DataStore;
import com.ixrara.ixnovia.widget.PhoneCityLookup;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The data service of the screens. Call and SMS statistics come from the phone's call log and SMS
 * store, data traffic from the traffic log that TrafficMonitor keeps, the user's number and area
 * from the settings the screens save. Queries that go by SMS to the carrier are handed to the
 * province checker of the bound IxnoViaService; the checker reports their results to the
 * listeners registered here.
 *
 * Record types: 1 incoming call, 2 outgoing call (as CallLog.Calls), 3 received SMS, 4 sent SMS.
 * Call areas: -1 all, 1 local, 2 long distance. A day of 0 or less means the whole month. Months
 * are zero-based, as Calendar.MONTH gives them.
 */
public class CarrierService implements ServiceConnection {
	static final String PREFS_NAME = "com.ixrara.ixnovia.SETTING_PREFS_NAME";

	private final Context context;
	private final SharedPreferences prefs;
	/** The listeners registered here; each checker in use gets them too. */
	private final List<ResultListener> callbacks = new CopyOnWriteArrayList<ResultListener>();
	private final List<SyncListener> syncListeners = new CopyOnWriteArrayList<SyncListener>();
	private IxnoViaService service;
	/** The checker that has the listeners now. */
	private BaseSmsChecker attached;

	public CarrierService(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		this.prefs = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		this.context.bindService(new Intent(this.context, IxnoViaService.class), this,
				Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		if (binder instanceof IxnoViaBinder) {
			service = ((IxnoViaBinder) binder).getService();
			getChecker();
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		service = null;
	}

	/**
	 * The province checker the service uses now, with the listeners registered here; null while
	 * the service is not bound or has no checker. The service makes a new checker when the SIM or
	 * its province changes, and the listeners move to it.
	 */
	synchronized BaseSmsChecker getChecker() {
		BaseSmsChecker checker = service != null ? service.checkSms : null;
		if (checker != null && checker != attached) {
			if (attached != null) {
				attached.resultListeners.removeAll(callbacks);
				attached.syncListeners.removeAll(syncListeners);
			}
			for (ResultListener listener : callbacks) {
				if (!checker.resultListeners.contains(listener)) {
					checker.resultListeners.add(listener);
				}
			}
			for (SyncListener listener : syncListeners) {
				if (!checker.syncListeners.contains(listener)) {
					checker.syncListeners.add(listener);
				}
			}
			attached = checker;
		}
		return checker;
	}

	private DataStore getStore() {
		return ((IxnoViaApplication) context).getRecordStore();
	}

	// ---- listeners ----

	public synchronized void addListener(ResultListener listener) {
		if (!callbacks.contains(listener)) {
			callbacks.add(listener);
		}
		BaseSmsChecker checker = getChecker();
		if (checker != null && !checker.resultListeners.contains(listener)) {
			checker.resultListeners.add(listener);
		}
	}

	public synchronized void removeListener(ResultListener listener) {
		callbacks.remove(listener);
		if (attached != null) {
			attached.resultListeners.remove(listener);
		}
	}

	public synchronized void addListener(SyncListener listener) {
		if (!syncListeners.contains(listener)) {
			syncListeners.add(listener);
		}
		BaseSmsChecker checker = getChecker();
		if (checker != null && !checker.syncListeners.contains(listener)) {
			checker.syncListeners.add(listener);
		}
	}

	public synchronized void removeListener(SyncListener listener) {
		syncListeners.remove(listener);
		if (attached != null) {
			attached.syncListeners.remove(listener);
		}
	}

	// ---- the phone and the user's settings ----

	/**
	 * The SIM's subscriber id; null without a SIM or without the right to read it.
	 */
	public String getImsi() {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			return tm.getSubscriberId();
		} catch (SecurityException e) {
			return null;
		}
	}

	/**
	 * The device id; null without the right to read it.
	 */
	public String getImei() {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			return tm.getDeviceId();
		} catch (SecurityException e) {
			return null;
		}
	}

	/**
	 * The user's mobile number as saved in the settings, or null.
	 */
	public String getPhoneNumber() {
		return prefs.getString("setting_user_mobile_" + getImsi(), null);
	}

	/**
	 * The code of the user's city as chosen in the settings, or null.
	 */
	public String getCityCode() {
		return prefs.getString("setting_city_code_" + getImsi(), null);
	}

	public int getCityId() {
		return prefs.getInt("setting_city_id_" + getImsi(), 0);
	}

	/**
	 * The province of the checker in use; null while there is none or it has no province (callers
	 * then fall back to the province chosen in the settings).
	 */
	public String getProvinceCode() {
		BaseSmsChecker checker = getChecker();
		return checker != null ? checker.getProvinceCode() : null;
	}

	public boolean isValidMobile(String number) {
		return number != null && number.matches("1[3-8]\\d{9}");
	}

	/**
	 * Days since this SIM was first seen by the app, counting the first day as 1.
	 */
	public int getOptimizeDays() {
		String key = "setting_first_use_" + getImsi();
		long first = prefs.getLong(key, 0L);
		long now = System.currentTimeMillis();
		if (first == 0L) {
			first = now;
			prefs.edit().putLong(key, first).commit();
		}
		return (int) ((now - first) / (24L * 60 * 60 * 1000)) + 1;
	}

	public double getLatitude() {
		Location location = getLastLocation();
		return location != null ? location.getLatitude() : 0d;
	}

	public double getLongitude() {
		Location location = getLastLocation();
		return location != null ? location.getLongitude() : 0d;
	}

	private Location getLastLocation() {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location location = null;
		try {
			location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if (location == null) {
				location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			}
		} catch (SecurityException e) {
			// no location permission: no position
		} catch (IllegalArgumentException e) {
			// provider not present on this device
		}
		return location;
	}

	/**
	 * Sends the text to every number: as one SMS when it fits one, as BaseSmsChecker sends, else
	 * split into parts.
	 */
	public void sendSms(List mobiles, String content) {
		SmsManager sms = SmsManager.getDefault();
		ArrayList<String> parts = SmsMessage.calculateLength(content, false)[0] > 1 ? sms.divideMessage(content) : null;
		for (Iterator it = mobiles.iterator(); it.hasNext();) {
			String mobile = (String) it.next();
			if (parts == null) {
				sms.sendTextMessage(mobile, null, content, null, null);
			} else {
				sms.sendMultipartTextMessage(mobile, null, parts, null, null);
			}
		}
	}

	/**
	 * Sends the user's feedback to the app's server and returns its reply (JSON text) or null.
	 */
	public String submitFeedback(String content, String email, String phone, String source) {
		return ((IxnoViaApplication) context).getApiClient().submitFeedback(content, email, phone,
				source);
	}

	/**
	 * The points records of the SIM as the app's server lists them ({"rows":[{"time":ms,
	 * "operType":..., "operPoint":..., "leftPoint":...}]}), each a map with time_ (a Date),
	 * operType, operPoint and leftPoint; null when the server gives no list.
	 */
	public List getIntegralRecords(String imsi) {
		String reply = ((IxnoViaApplication) context).getApiClient().queryIntegralRecords(imsi);
		if (reply == null || !reply.startsWith("{")) {
			return null;
		}
		List records = new ArrayList();
		try {
			JSONArray rows = new JSONObject(reply).optJSONArray("rows");
			for (int i = 0; rows != null && i < rows.length(); i++) {
				JSONObject row = rows.getJSONObject(i);
				Map record = new HashMap();
				record.put("time_", new Date(row.optLong("time")));
				record.put("operType", row.optString("operType"));
				record.put("operPoint", row.optString("operPoint"));
				record.put("leftPoint", row.optString("leftPoint"));
				records.add(record);
			}
		} catch (JSONException e) {
			return null;
		}
		return records;
	}

	// ---- calls, from the call log ----

	/**
	 * Seconds of calls of the type (CallLog type, -1 for all) in the area this month, or on the
	 * given day of this month.
	 */
	public long getUsageSeconds(int type, int area, int day) {
		Calendar now = Calendar.getInstance();
		PriorityItem total = (PriorityItem) queryDayStats(type, area, now.get(Calendar.YEAR),
				now.get(Calendar.MONTH)).get(day > 0 ? day : 0);
		return total != null ? total.getTimestamp() : 0L;
	}

	/**
	 * Seconds of outgoing calls in the area this month (or on the day) that began in the hours from
	 * startHour to endHour, both included; a range such as 22 to 8 runs over midnight.
	 */
	public long getUsageSecondsBetweenHours(int area, int day, int startHour, int endHour) {
		Calendar now = Calendar.getInstance();
		SparseArray hours = queryHourStats(CallLog.Calls.OUTGOING_TYPE, area,
				now.get(Calendar.YEAR), now.get(Calendar.MONTH), day);
		long seconds = 0L;
		for (int hour = 0; hour < 24; hour++) {
			boolean inRange = startHour <= endHour ? (hour >= startHour && hour <= endHour)
					: (hour >= startHour || hour <= endHour);
			PriorityItem item = (PriorityItem) hours.get(hour);
			if (inRange && item != null) {
				seconds += item.getTimestamp();
			}
		}
		return seconds;
	}

	/**
	 * Calls of the month by day of month (1..31): score the count, timestamp the seconds, position
	 * the day, sort key and group its year and month. Key 0 holds the whole month.
	 */
	public SparseArray queryDayStats(int type, int area, int year, int month) {
		SparseArray stats = new SparseArray();
		List records = loadCalls(type, area, year, month);
		for (Iterator it = records.iterator(); it.hasNext();) {
			long[] call = (long[]) it.next();
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(call[0]);
			PriorityItem item = addCall(stats, cal.get(Calendar.DAY_OF_MONTH), call[1]);
			item.setSortKey(year);
			item.setGroup(month);
			addCall(stats, 0, call[1]);
		}
		return stats;
	}

	/**
	 * Calls of the whole month by hour of day (0..23).
	 */
	public SparseArray queryHourStats(int type, int area, int year, int month) {
		return queryHourStats(type, area, year, month, -1);
	}

	/**
	 * Calls of the day (or of the month for a day of 0 or less) by hour of day (0..23): count the
	 * hour, score the number of calls, timestamp the seconds.
	 */
	public SparseArray queryHourStats(int type, int area, int year, int month, int day) {
		SparseArray stats = new SparseArray();
		List records = loadCalls(type, area, year, month);
		for (Iterator it = records.iterator(); it.hasNext();) {
			long[] call = (long[]) it.next();
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(call[0]);
			if (day > 0 && cal.get(Calendar.DAY_OF_MONTH) != day) {
				continue;
			}
			int hour = cal.get(Calendar.HOUR_OF_DAY);
			PriorityItem item = addCall(stats, hour, call[1]);
			item.setCount(hour);
		}
		return stats;
	}

	private PriorityItem addCall(SparseArray stats, int key, long seconds) {
		PriorityItem item = (PriorityItem) stats.get(key);
		if (item == null) {
			item = new PriorityItem();
			item.setScore(0);
			item.setPosition(key);
			stats.put(key, item);
		}
		item.setScore(item.getScore() + 1);
		item.setTimestamp(item.getTimestamp() + seconds);
		return item;
	}

	/**
	 * The month's calls of the type (-1 all) in the area (-1 all), each as {date, seconds}.
	 */
	private List loadCalls(int type, int area, int year, int month) {
		List records = new ArrayList();
		long[] range = monthRange(year, month);
		Cursor cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI,
				new String[] { CallLog.Calls.DATE, CallLog.Calls.DURATION, CallLog.Calls.TYPE,
						CallLog.Calls.NUMBER },
				CallLog.Calls.DATE + " >= ? AND " + CallLog.Calls.DATE + " < ?",
				new String[] { String.valueOf(range[0]), String.valueOf(range[1]) }, null);
		if (cursor == null) {
			return records;
		}
		try {
			while (cursor.moveToNext()) {
				long date = cursor.getLong(0);
				if (date < range[0] || date >= range[1]) {
					continue;
				}
				if (type != -1 && cursor.getInt(2) != type) {
					continue;
				}
				if (area != -1 && getArea(cursor.getString(3)) != area) {
					continue;
				}
				records.add(new long[] { date, cursor.getLong(1) });
			}
		} finally {
			cursor.close();
		}
		return records;
	}

	/**
	 * 2 (long distance) for a number of another city than the user's, or a fixed-line number
	 * dialled with its area code; 1 (local) otherwise.
	 */
	int getArea(String number) {
		if (number == null) {
			return 1;
		}
		if (number.startsWith("0")) {
			return 2;
		}
		int cityId = PhoneCityLookup.getCityId(number, context);
		int userCityId = getCityId();
		return (cityId != 0 && userCityId != 0 && cityId != userCityId) ? 2 : 1;
	}

	/**
	 * The call (types 1, 2) or SMS (types 3, 4) records of this month, or of its given day, as maps
	 * of subType (call area; 0 for SMS), mobile, unit (seconds, or 1 per SMS) and createTime.
	 */
	public List queryRecords(int type, int day) {
		Calendar now = Calendar.getInstance();
		long[] range = monthRange(now.get(Calendar.YEAR), now.get(Calendar.MONTH));
		List records = new ArrayList();
		Cursor cursor;
		if (type == 1 || type == 2) {
			cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI,
					new String[] { CallLog.Calls.DATE, CallLog.Calls.DURATION, CallLog.Calls.NUMBER },
					CallLog.Calls.TYPE + " = ? AND " + CallLog.Calls.DATE + " >= ? AND "
							+ CallLog.Calls.DATE + " < ?",
					new String[] { String.valueOf(type), String.valueOf(range[0]),
							String.valueOf(range[1]) }, CallLog.Calls.DATE);
		} else {
			cursor = context.getContentResolver().query(Telephony.Sms.CONTENT_URI,
					new String[] { Telephony.Sms.DATE, Telephony.Sms.ADDRESS },
					Telephony.Sms.TYPE + " = ? AND " + Telephony.Sms.DATE + " >= ? AND "
							+ Telephony.Sms.DATE + " < ?",
					new String[] { String.valueOf(toSmsType(type)), String.valueOf(range[0]),
							String.valueOf(range[1]) }, Telephony.Sms.DATE);
		}
		if (cursor == null) {
			return records;
		}
		try {
			while (cursor.moveToNext()) {
				long date = cursor.getLong(0);
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(date);
				if (day > 0 && cal.get(Calendar.DAY_OF_MONTH) != day) {
					continue;
				}
				Map record = new HashMap();
				if (type == 1 || type == 2) {
					record.put("subType", Integer.valueOf(getArea(cursor.getString(2))));
					record.put("mobile", cursor.getString(2));
					record.put("unit", Long.valueOf(cursor.getLong(1)));
				} else {
					record.put("subType", Integer.valueOf(0));
					record.put("mobile", cursor.getString(1));
					record.put("unit", Long.valueOf(1L));
				}
				record.put("createTime", Long.valueOf(date));
				records.add(record);
			}
		} finally {
			cursor.close();
		}
		return records;
	}

	// ---- SMS, from the SMS store ----

	/**
	 * SMS of the type (3 received, 4 sent) in the month, or on its given day.
	 */
	public int getMessageCount(int type, int year, int month, int day) {
		int count = 0;
		List dates = loadSmsDates(type, year, month);
		for (Iterator it = dates.iterator(); it.hasNext();) {
			Calendar cal = (Calendar) it.next();
			if (day <= 0 || cal.get(Calendar.DAY_OF_MONTH) == day) {
				count++;
			}
		}
		return count;
	}

	/**
	 * SMS of the month by day of month: sort key the count, score the day, start and end position
	 * its year and month.
	 */
	public SparseArray queryDayCounts(int type, int year, int month) {
		SparseArray counts = new SparseArray();
		List dates = loadSmsDates(type, year, month);
		for (Iterator it = dates.iterator(); it.hasNext();) {
			int day = ((Calendar) it.next()).get(Calendar.DAY_OF_MONTH);
			RankedItem item = addSms(counts, day);
			item.setScore(day);
			item.setStartPos(year);
			item.setEndPos(month);
		}
		return counts;
	}

	/**
	 * SMS of the whole month by hour of day.
	 */
	public SparseArray getHourCounts(int type, int year, int month) {
		return getHourCounts(type, year, month, -1);
	}

	/**
	 * SMS of the day (or of the month for a day of 0 or less) by hour of day: sort key the count,
	 * length the hour.
	 */
	public SparseArray getHourCounts(int type, int year, int month, int day) {
		SparseArray counts = new SparseArray();
		List dates = loadSmsDates(type, year, month);
		for (Iterator it = dates.iterator(); it.hasNext();) {
			Calendar cal = (Calendar) it.next();
			if (day > 0 && cal.get(Calendar.DAY_OF_MONTH) != day) {
				continue;
			}
			int hour = cal.get(Calendar.HOUR_OF_DAY);
			RankedItem item = addSms(counts, hour);
			item.setLength(hour);
		}
		return counts;
	}

	private RankedItem addSms(SparseArray counts, int key) {
		RankedItem item = (RankedItem) counts.get(key);
		if (item == null) {
			item = new RankedItem();
			item.setSortKey(0);
			counts.put(key, item);
		}
		item.setSortKey(item.getSortKey() + 1);
		return item;
	}

	private List loadSmsDates(int type, int year, int month) {
		List dates = new ArrayList();
		long[] range = monthRange(year, month);
		Cursor cursor = context.getContentResolver().query(Telephony.Sms.CONTENT_URI,
				new String[] { Telephony.Sms.DATE, Telephony.Sms.TYPE },
				Telephony.Sms.TYPE + " = ? AND " + Telephony.Sms.DATE + " >= ? AND "
						+ Telephony.Sms.DATE + " < ?",
				new String[] { String.valueOf(toSmsType(type)), String.valueOf(range[0]),
						String.valueOf(range[1]) }, null);
		if (cursor == null) {
			return dates;
		}
		try {
			while (cursor.moveToNext()) {
				long date = cursor.getLong(0);
				if (date < range[0] || date >= range[1] || cursor.getInt(1) != toSmsType(type)) {
					continue;
				}
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(date);
				dates.add(cal);
			}
		} finally {
			cursor.close();
		}
		return dates;
	}

	/**
	 * Record type 3 (received) is the inbox, 4 (sent) the sent box.
	 */
	private static int toSmsType(int type) {
		return type == 3 ? Telephony.Sms.MESSAGE_TYPE_INBOX : Telephony.Sms.MESSAGE_TYPE_SENT;
	}

	private static long[] monthRange(int year, int month) {
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(year, month, 1);
		long from = cal.getTimeInMillis();
		cal.add(Calendar.MONTH, 1);
		return new long[] { from, cal.getTimeInMillis() };
	}

	// ---- data traffic, from the traffic log ----

	/**
	 * Mobile traffic of the month; with a checker, what the carrier reported used before the app
	 * counted is in the extra bytes.
	 */
	public UsageStatistics getMonthStatistics(int year, int month) {
		BaseSmsChecker checker = getChecker();
		if (checker != null) {
			return checker.getMonthStatistics(year, month, true);
		}
		return getStore().getMonthlyTrafficSummary(getImsi(), year, month);
	}

	public UsageStatistics getDayStatistics(int year, int month, int day) {
		return getStore().getDailyTrafficSummary(getImsi(), year, month, day);
	}

	/**
	 * Traffic of each day of the month that has any, keyed by day of month.
	 */
	public SparseArray getDailyStatistics(int year, int month) {
		SparseArray days = new SparseArray();
		Cursor cursor = getStore().getReadableDatabase().rawQuery(
				"SELECT day, SUM(mobile_rx), SUM(mobile_tx), SUM(total_rx), SUM(total_tx)"
						+ " FROM traffic_stats WHERE imsi = ? AND year = ? AND month = ?"
						+ " GROUP BY day",
				new String[] { String.valueOf(getImsi()), String.valueOf(year), String.valueOf(month) });
		try {
			while (cursor.moveToNext()) {
				UsageStatistics stat = readTraffic(cursor);
				stat.setYear(year);
				stat.setMonth(month);
				stat.setDay(cursor.getInt(0));
				days.put(stat.getDay(), stat);
			}
		} finally {
			cursor.close();
		}
		return days;
	}

	/**
	 * Traffic of each hour of the day that has any, in hour order.
	 */
	public List getHourlyTraffic(int year, int month, int day) {
		List hours = new ArrayList();
		Cursor cursor = getStore().getReadableDatabase().rawQuery(
				"SELECT hour, SUM(mobile_rx), SUM(mobile_tx), SUM(total_rx), SUM(total_tx)"
						+ " FROM traffic_stats WHERE imsi = ? AND year = ? AND month = ? AND day = ?"
						+ " GROUP BY hour ORDER BY hour",
				new String[] { String.valueOf(getImsi()), String.valueOf(year), String.valueOf(month),
						String.valueOf(day) });
		try {
			while (cursor.moveToNext()) {
				UsageStatistics stat = readTraffic(cursor);
				stat.setYear(year);
				stat.setMonth(month);
				stat.setDay(day);
				stat.setHour(cursor.getInt(0));
				hours.add(stat);
			}
		} finally {
			cursor.close();
		}
		return hours;
	}

	/**
	 * The day of the month with the most mobile traffic, or null when none was counted.
	 */
	public UsageStatistics getMaxUseDay(int year, int month) {
		SparseArray days = getDailyStatistics(year, month);
		UsageStatistics max = null;
		for (int i = 0; i < days.size(); i++) {
			UsageStatistics stat = (UsageStatistics) days.valueAt(i);
			if (max == null || stat.getReceivedBytes() + stat.getSentBytes()
					> max.getReceivedBytes() + max.getSentBytes()) {
				max = stat;
			}
		}
		return max;
	}

	/**
	 * Traffic of each app in the month; the title is the app's package name.
	 */
	public List getMonthlyAppTraffic(int year, int month) {
		return queryAppTraffic(year, month, -1);
	}

	public List getDailyAppTraffic(int year, int month, int day) {
		return queryAppTraffic(year, month, day);
	}

	private List queryAppTraffic(int year, int month, int day) {
		List apps = new ArrayList();
		String sql = "SELECT package_name, SUM(mobile_rx), SUM(mobile_tx), SUM(total_rx), SUM(total_tx)"
				+ " FROM traffic_stats_app WHERE imsi = ? AND year = ? AND month = ?";
		String[] args;
		if (day > 0) {
			sql += " AND day = ?";
			args = new String[] { String.valueOf(getImsi()), String.valueOf(year),
					String.valueOf(month), String.valueOf(day) };
		} else {
			args = new String[] { String.valueOf(getImsi()), String.valueOf(year),
					String.valueOf(month) };
		}
		Cursor cursor = getStore().getReadableDatabase().rawQuery(sql + " GROUP BY package_name", args);
		try {
			while (cursor.moveToNext()) {
				UsageStatistics stat = readTraffic(cursor);
				stat.setTitle(cursor.getString(0));
				stat.setYear(year);
				stat.setMonth(month);
				stat.setDay(day);
				apps.add(stat);
			}
		} finally {
			cursor.close();
		}
		return apps;
	}

	/**
	 * Reads the four sums that follow the first column.
	 */
	private static UsageStatistics readTraffic(Cursor cursor) {
		UsageStatistics stat = new UsageStatistics();
		stat.setReceivedBytes(cursor.getLong(1));
		stat.setSentBytes(cursor.getLong(2));
		stat.setTotalReceivedBytes(cursor.getLong(3));
		stat.setTotalSentBytes(cursor.getLong(4));
		return stat;
	}

	// ---- carrier queries, by the province checker ----
	// maxAge: a stored reply younger than this is used; timeout: how long to wait for an SMS reply.

	public void queryBaseInfo(long maxAge, long timeout) {
		BaseSmsChecker checker = getChecker();
		if (checker != null) {
			checker.queryBaseInfo(maxAge, timeout);
		}
	}

	public void queryBalance(long maxAge, long timeout) {
		BaseSmsChecker checker = getChecker();
		if (checker != null) {
			checker.queryBalance(maxAge, timeout);
		}
	}

	/**
	 * The fees of the month so far.
	 */
	public void queryAccumulatedFee(long maxAge, long timeout) {
		BaseSmsChecker checker = getChecker();
		if (checker != null) {
			checker.queryBill(maxAge, timeout);
		}
	}

	/**
	 * What is used and left of the call, SMS and data packages.
	 */
	public void queryPackageUsage(long maxAge, long timeout) {
		BaseSmsChecker checker = getChecker();
		if (checker != null) {
			checker.queryFreeUsage(maxAge, timeout);
		}
	}

	public void queryBizList(long maxAge, long timeout) {
		BaseSmsChecker checker = getChecker();
		if (checker != null) {
			checker.queryBizList(maxAge, timeout);
		}
	}

	public void queryPoints(long maxAge, long timeout) {
		BaseSmsChecker checker = getChecker();
		if (checker != null) {
			checker.queryIntegral(maxAge, timeout);
		}
	}

	public void queryMonthBill(int year, int month, long timeout) {
		BaseSmsChecker checker = getChecker();
		if (checker != null) {
			checker.queryMonthBill(year, month, timeout);
		}
	}

	/**
	 * Starts the checker's full check, which ends in the optimization (reported to SyncListeners).
	 */
	public void refresh() {
		BaseSmsChecker checker = getChecker();
		if (checker != null) {
			checker.startOptimize();
		}
	}

	/**
	 * Whether the full check is running.
	 */
	public boolean isReady() {
		BaseSmsChecker checker = getChecker();
		return checker != null && checker.isOptimizing();
	}

	public void openBiz(ContactInfo biz, String phone, long timeout) {
		BaseSmsChecker checker = getChecker();
		if (checker != null) {
			checker.subscribeBiz(biz, phone, timeout);
		}
	}

	public void cancelBiz(String name, Integer bizId, long timeout) {
		BaseSmsChecker checker = getChecker();
		if (checker != null) {
			checker.unsubscribeBiz(name, bizId, timeout);
		}
	}

	public void exchangePoints(String name, Integer id, String number, String code, long timeout) {
		BaseSmsChecker checker = getChecker();
		if (checker != null) {
			checker.exchangeIntegral(name, id, number, code, timeout);
		}
	}

	public void changeTariff(String tariff, Integer tariffId, String number, String code) {
		BaseSmsChecker checker = getChecker();
		if (checker != null) {
			checker.changePackage(tariff, tariffId, number, code);
		}
	}

	/**
	 * Whether an opening of a business is still waiting for its reply (the checker tells the
	 * listeners so).
	 */
	public boolean isOrderPending(String name, String number, String code) {
		BaseSmsChecker checker = getChecker();
		return checker != null && checker.checkPendingBiz(name, number, code);
	}

	public boolean isCancelPending(String name) {
		BaseSmsChecker checker = getChecker();
		return checker != null && checker.checkPendingUnsubscribe(name);
	}

	public boolean isExchangePending(String name) {
		BaseSmsChecker checker = getChecker();
		return checker != null && checker.checkPendingExchange(name);
	}

	public boolean isTariffChangePending(String name) {
		BaseSmsChecker checker = getChecker();
		return checker != null && checker.checkPendingPackageChange(name);
	}

	/**
	 * Whether the business is in the user's list of businesses in use.
	 */
	public boolean isBizEnabled(String name) {
		BaseSmsChecker checker = getChecker();
		return checker != null && checker.isBizActive(name);
	}

	/**
	 * The fee of the user's package of the type, as the carrier's replies tell it.
	 */
	public double getFee(int type) {
		BaseSmsChecker checker = getChecker();
		return checker != null ? checker.getFee(type) : 0d;
	}

	/**
	 * Whether the user holds a package of the type (1 wlan, 2 data, 3 sms, 4 call, 5 other), that
	 * is, the carrier's replies give it a fee.
	 */
	public boolean hasPackage(int type) {
		return getFee(type) > 0d;
	}

	/**
	 * Names of the businesses in use.
	 */
	public List getBizNamesInUse() {
		BaseSmsChecker checker = getChecker();
		return checker != null ? checker.getOpenedBizNames() : null;
	}

	/**
	 * Data packages to suggest when little data is left; null otherwise.
	 */
	public List getFlowSuggestions() {
		BaseSmsChecker checker = getChecker();
		return checker != null ? checker.getFlowSuggestions() : null;
	}

	/**
	 * Businesses of the kind in the local records that the carrier's last list no longer shows.
	 */
	public List getCancelledBizs(int type) {
		BaseSmsChecker checker = getChecker();
		return checker != null ? checker.getUnsubscribableBizList(type) : null;
	}

	/**
	 * The text to show for a query's reply or error, as the checker words it.
	 */
	public String formatQueryText(int type, int code, String message) {
		BaseSmsChecker checker = getChecker();
		return checker != null ? checker.normalizeError(type, code, message) : message;
	}

	/**
	 * The latest tip of the kind (0 call, 1 data, 2 charge) that the service saved, or null.
	 */
	public String getTipText(int type) {
		return prefs.getString("setting_tip_" + type + "_" + getImsi(), null);
	}
}
