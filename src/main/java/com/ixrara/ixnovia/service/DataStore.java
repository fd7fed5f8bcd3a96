package com.ixrara.ixnovia.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixrara.ixnovia.comm.CallLogDao;
import com.ixrara.ixnovia.model.ContactEntry;
import com.ixrara.ixnovia.model.ContactInfo;
import com.ixrara.ixnovia.model.NoticeInfo;
import com.ixrara.ixnovia.model.TaskRecord;
import com.ixrara.ixnovia.model.UsageStatistics;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The local store the province checkers write through: carrier notices (the SMS replies to
 * queries), the businesses, points exchanges and package changes asked for by SMS with their
 * status, the timed tasks, the call and SMS records, and what waits for upload (query results,
 * business reports, differences, upload states, share records). It shares the database of
 * CallLogDao, whose hourly traffic it reads for the usage figures.
 *
 * Months are zero-based, as Calendar.MONTH gives them. Records start with the status -1 (asked);
 * the checkers then store 0 when the carrier confirmed, and their own codes for refusals and
 * timeouts.
 */
public class DataStore extends CallLogDao {
	/** Business records of this type are unsubscriptions; every checker writes them with 2. */
	private static final int TYPE_UNSUBSCRIBE = 2;
	/** Business status once the carrier confirmed it. */
	private static final int STATUS_DONE = 0;

	public DataStore(Context context) {
		super(context);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		super.onCreate(db);
		db.execSQL("CREATE TABLE notice (_id INTEGER PRIMARY KEY AUTOINCREMENT, iccid TEXT,"
				+ " imsi TEXT, device_id TEXT, province TEXT, year INTEGER, month INTEGER,"
				+ " day INTEGER, type INTEGER, content TEXT, receive_time INTEGER)");
		db.execSQL("CREATE TABLE business_record (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " device_id TEXT, imsi TEXT, title TEXT, level INTEGER, type INTEGER,"
				+ " status INTEGER, channel INTEGER, source INTEGER, bp_id INTEGER DEFAULT -1,"
				+ " create_time INTEGER)");
		db.execSQL("CREATE TABLE exchange_record (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " device_id TEXT, imsi TEXT, name TEXT, code INTEGER, status INTEGER,"
				+ " create_time INTEGER)");
		db.execSQL("CREATE TABLE package_change_record (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " device_id TEXT, imsi TEXT, name TEXT, code INTEGER, status INTEGER,"
				+ " create_time INTEGER)");
		db.execSQL("CREATE TABLE task_record (exit_time INTEGER, type INTEGER, status INTEGER,"
				+ " update_time INTEGER, PRIMARY KEY (exit_time, type))");
		db.execSQL("CREATE TABLE call_sms_record (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " iccid TEXT, imsi TEXT, device_id TEXT, type INTEGER, tariff INTEGER,"
				+ " number TEXT, amount INTEGER, time INTEGER)");
		db.execSQL("CREATE TABLE query_result (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " number TEXT, content TEXT, imsi TEXT, province TEXT, app_version TEXT,"
				+ " os_version TEXT, query TEXT, create_time INTEGER)");
		db.execSQL("CREATE TABLE biz_report (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " biz_type TEXT, report_imsi TEXT, imsi TEXT, code TEXT, app_version TEXT,"
				+ " os_version TEXT, item TEXT, create_time INTEGER)");
		db.execSQL("CREATE TABLE upload_state (imsi TEXT, year INTEGER, month INTEGER,"
				+ " day INTEGER, kind INTEGER, state INTEGER,"
				+ " PRIMARY KEY (imsi, year, month, day, kind))");
		db.execSQL("CREATE TABLE diff_record (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " type INTEGER, operator_used INTEGER, local_used INTEGER, province TEXT,"
				+ " imsi TEXT, update_time INTEGER, state INTEGER, summary TEXT, remark TEXT)");
		db.execSQL("CREATE TABLE share_record (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " entry_id INTEGER, type INTEGER, title TEXT, content TEXT, extra TEXT,"
				+ " create_time INTEGER)");
	}

	// ---- carrier notices ----

	/**
	 * Keeps a carrier's reply. year, month and day tell the period it reports on (a month's bill
	 * passes day 0); type is the checker's kind of query.
	 */
	public void saveNotice(String iccid, String imsi, String deviceId, String province, int year,
			int month, int day, int type, String content) {
		ContentValues values = new ContentValues();
		values.put("iccid", iccid);
		values.put("imsi", imsi);
		values.put("device_id", deviceId);
		values.put("province", province);
		values.put("year", year);
		values.put("month", month);
		values.put("day", day);
		values.put("type", type);
		values.put("content", content);
		values.put("receive_time", System.currentTimeMillis());
		getWritableDatabase().insert("notice", null, values);
	}

	/**
	 * The latest notice of this type for the month, or null.
	 */
	public NoticeInfo getMonthNotice(int year, int month, int type, String imsi) {
		return findNotice("imsi = ? AND year = ? AND month = ? AND type = ?",
				args(imsi, year, month, type));
	}

	/**
	 * The latest notice of this type for the day, or null.
	 */
	public NoticeInfo getDayNotice(int year, int month, int day, int type, String imsi) {
		return findNotice("imsi = ? AND year = ? AND month = ? AND day = ? AND type = ?",
				args(imsi, year, month, day, type));
	}

	private NoticeInfo findNotice(String selection, String[] selectionArgs) {
		Cursor cursor = getReadableDatabase().query("notice",
				new String[] { "content", "receive_time" }, selection, selectionArgs, null, null,
				"receive_time DESC, _id DESC", "1");
		try {
			if (!cursor.moveToFirst()) {
				return null;
			}
			NoticeInfo notice = new NoticeInfo();
			notice.setContent(cursor.getString(0));
			notice.setReceiveTime(new Date(cursor.getLong(1)));
			return notice;
		} finally {
			cursor.close();
		}
	}

	// ---- businesses asked for by SMS ----

	/**
	 * Records a business to open or (type 2) to cancel; returns its id for the status updates.
	 */
	public int insertBusinessRecord(String deviceId, String imsi, String title, int level, int type,
			int status, int channel, int source) {
		ContentValues values = new ContentValues();
		values.put("device_id", deviceId);
		values.put("imsi", imsi);
		values.put("title", title);
		values.put("level", level);
		values.put("type", type);
		values.put("status", status);
		values.put("channel", channel);
		values.put("source", source);
		values.put("create_time", System.currentTimeMillis());
		return (int) getWritableDatabase().insert("business_record", null, values);
	}

	public void updateBusinessStatus(long id, int status) {
		updateColumn("business_record", id, "status", status);
	}

	/**
	 * Keeps the id the app's server gave the request to open the business.
	 */
	public void updateBusinessBpId(long id, int bpId) {
		updateColumn("business_record", id, "bp_id", bpId);
	}

	/**
	 * The business records of this type for the SIM, oldest first.
	 */
	public List<ContactInfo> getBusinessRecords(String imsi, int type) {
		List<ContactInfo> result = new ArrayList<ContactInfo>();
		Cursor cursor = getReadableDatabase().query("business_record",
				new String[] { "_id", "title", "level", "status" }, "imsi = ? AND type = ?",
				args(imsi, type), null, null, "create_time, _id");
		try {
			while (cursor.moveToNext()) {
				ContactInfo info = new ContactInfo();
				info.setRank(cursor.getInt(0));
				info.setTitle(cursor.getString(1));
				info.setName(cursor.getString(1));
				info.setLevel(cursor.getInt(2));
				info.setStatus(cursor.getInt(3));
				result.add(info);
			}
		} finally {
			cursor.close();
		}
		return result;
	}

	/**
	 * The businesses opened (confirmed, not cancellations) after the given time, as maps with
	 * their "name": the packs that a carrier notice of that time does not count yet.
	 */
	public List getOpenedBusinessesSince(String imsi, Date since) {
		List result = new ArrayList();
		Cursor cursor = getReadableDatabase().query("business_record", new String[] { "title" },
				"imsi = ? AND create_time > ? AND status = ? AND type <> ?",
				args(imsi, since == null ? 0L : since.getTime(), STATUS_DONE, TYPE_UNSUBSCRIBE),
				null, null, "create_time, _id");
		try {
			while (cursor.moveToNext()) {
				Map item = new HashMap();
				item.put("name", cursor.getString(0));
				result.add(item);
			}
		} finally {
			cursor.close();
		}
		return result;
	}

	// ---- points exchanges and package changes ----

	public int insertExchangeRecord(String deviceId, String imsi, String name, int code, int status) {
		return (int) insertNamedRecord("exchange_record", deviceId, imsi, name, code, status);
	}

	public void updateExchangeStatus(long id, int status) {
		updateColumn("exchange_record", id, "status", status);
	}

	/**
	 * The name of the latest exchange asked for on this SIM, or null.
	 */
	public String getExchangeCategory(String imsi) {
		return latestName("exchange_record", imsi);
	}

	public int insertPackageChangeRecord(String deviceId, String imsi, String name, int code,
			int status) {
		return (int) insertNamedRecord("package_change_record", deviceId, imsi, name, code, status);
	}

	public void updatePackageChangeStatus(long id, int status) {
		updateColumn("package_change_record", id, "status", status);
	}

	/**
	 * The name of the latest package change asked for on this SIM, or null.
	 */
	public String getTariffCategory(String imsi) {
		return latestName("package_change_record", imsi);
	}

	private long insertNamedRecord(String table, String deviceId, String imsi, String name,
			int code, int status) {
		ContentValues values = new ContentValues();
		values.put("device_id", deviceId);
		values.put("imsi", imsi);
		values.put("name", name);
		values.put("code", code);
		values.put("status", status);
		values.put("create_time", System.currentTimeMillis());
		return getWritableDatabase().insert(table, null, values);
	}

	private String latestName(String table, String imsi) {
		Cursor cursor = getReadableDatabase().query(table, new String[] { "name" }, "imsi = ?",
				args(imsi), null, null, "create_time DESC, _id DESC", "1");
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}

	private void updateColumn(String table, long id, String column, int value) {
		ContentValues values = new ContentValues();
		values.put(column, value);
		getWritableDatabase().update(table, values, "_id = ?", args(id));
	}

	// ---- timed tasks ----

	/**
	 * Records how the timed task due at exitTime of this type ended.
	 */
	public void updateTaskStatus(long exitTime, int type, int status) {
		ContentValues values = new ContentValues();
		values.put("exit_time", exitTime);
		values.put("type", type);
		values.put("status", status);
		values.put("update_time", System.currentTimeMillis());
		getWritableDatabase().insertWithOnConflict("task_record", null, values,
				SQLiteDatabase.CONFLICT_REPLACE);
	}

	// ---- calls and messages ----

	/**
	 * Records a call (type 1 in, 2 out; amount in seconds) or a message (3 in, 4 out; amount in
	 * parts) made at time (ms).
	 */
	public void saveRecord(String iccid, String imsi, String deviceId, int type, int tariff,
			String number, long amount, long time) {
		ContentValues values = new ContentValues();
		values.put("iccid", iccid);
		values.put("imsi", imsi);
		values.put("device_id", deviceId);
		values.put("type", type);
		values.put("tariff", tariff);
		values.put("number", number);
		values.put("amount", amount);
		values.put("time", time);
		getWritableDatabase().insert("call_sms_record", null, values);
	}

	/**
	 * Sums the amounts of the records of this type: call seconds or message parts. day and month
	 * count back from today (0 is today, this month); -1 leaves that bound out. (4, -1, 0) gives
	 * the messages sent this month, (4, 0, -1) those sent today.
	 */
	public long sumUsage(int type, int day, int month, String imsi) {
		StringBuilder selection = new StringBuilder("imsi = ? AND type = ?");
		List<String> selectionArgs = new ArrayList<String>();
		selectionArgs.add(String.valueOf(imsi));
		selectionArgs.add(String.valueOf(type));
		if (day != -1) {
			Calendar start = startOfToday();
			start.add(Calendar.DAY_OF_MONTH, -day);
			Calendar end = (Calendar) start.clone();
			end.add(Calendar.DAY_OF_MONTH, 1);
			selection.append(" AND time >= ? AND time < ?");
			selectionArgs.add(String.valueOf(start.getTimeInMillis()));
			selectionArgs.add(String.valueOf(end.getTimeInMillis()));
		}
		if (month != -1) {
			Calendar start = startOfToday();
			start.set(Calendar.DAY_OF_MONTH, 1);
			start.add(Calendar.MONTH, -month);
			Calendar end = (Calendar) start.clone();
			end.add(Calendar.MONTH, 1);
			selection.append(" AND time >= ? AND time < ?");
			selectionArgs.add(String.valueOf(start.getTimeInMillis()));
			selectionArgs.add(String.valueOf(end.getTimeInMillis()));
		}
		Cursor cursor = getReadableDatabase().rawQuery(
				"SELECT SUM(amount) FROM call_sms_record WHERE " + selection,
				selectionArgs.toArray(new String[selectionArgs.size()]));
		try {
			return cursor.moveToFirst() ? cursor.getLong(0) : 0L;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Calls of this type and tariff with one number since monthOffset months back (a negative
	 * offset): one map with "callNum" (count) and "callAvgTime" (average seconds), as Integers.
	 */
	public List queryCallStats(int type, int tariff, String number, int monthOffset) {
		Calendar since = Calendar.getInstance();
		since.add(Calendar.MONTH, monthOffset);
		List result = new ArrayList();
		Cursor cursor = getReadableDatabase().rawQuery(
				"SELECT COUNT(*), AVG(amount) FROM call_sms_record"
						+ " WHERE type = ? AND tariff = ? AND number = ? AND time >= ?",
				args(type, tariff, number, since.getTimeInMillis()));
		try {
			if (cursor.moveToFirst()) {
				Map stats = new HashMap();
				stats.put("callNum", Integer.valueOf(cursor.getInt(0)));
				stats.put("callAvgTime", Integer.valueOf(cursor.getInt(1)));
				result.add(stats);
			}
		} finally {
			cursor.close();
		}
		return result;
	}

	private static Calendar startOfToday() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}

	// ---- data traffic (counted by TrafficMonitor into CallLogDao's tables) ----

	/**
	 * Mobile traffic from the given hour on.
	 */
	public UsageStatistics getUsageSince(String imsi, int year, int month, int day, int hour) {
		return sumTraffic(imsi, hourKey(year, month, day, hour), Long.MAX_VALUE);
	}

	/**
	 * Mobile traffic from fromHour up to toHour on the given day; when toHour is not after
	 * fromHour the span runs into the next day (23 to 7 is the night).
	 */
	public UsageStatistics getUsageBetweenHours(String imsi, int year, int month, int day,
			int fromHour, int toHour) {
		Calendar c = new GregorianCalendar(year, month, day, fromHour, 0);
		long fromKey = hourKey(c.get(Calendar.YEAR), c.get(Calendar.MONTH),
				c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY));
		if (toHour <= fromHour) {
			c.add(Calendar.DAY_OF_MONTH, 1);
		}
		c.set(Calendar.HOUR_OF_DAY, toHour);
		long toKey = hourKey(c.get(Calendar.YEAR), c.get(Calendar.MONTH),
				c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY));
		return sumTraffic(imsi, fromKey, toKey);
	}

	// ---- waiting for upload ----

	/**
	 * Keeps a reply matched to known queries, one row per matched query.
	 */
	public void saveQueryResult(String number, String content, String imsi, String province,
			String appVersion, String osVersion, List queries) {
		SQLiteDatabase db = getWritableDatabase();
		long now = System.currentTimeMillis();
		for (Iterator it = queries.iterator(); it.hasNext();) {
			ContentValues values = new ContentValues();
			values.put("number", number);
			values.put("content", content);
			values.put("imsi", imsi);
			values.put("province", province);
			values.put("app_version", appVersion);
			values.put("os_version", osVersion);
			values.put("query", String.valueOf(it.next()));
			values.put("create_time", now);
			db.insert("query_result", null, values);
		}
	}

	/**
	 * Keeps a checker's business report, one row per item.
	 */
	public void saveBizReport(String bizType, String reportImsi, String imsi, String code,
			String appVersion, String osVersion, List items) {
		SQLiteDatabase db = getWritableDatabase();
		long now = System.currentTimeMillis();
		for (Iterator it = items.iterator(); it.hasNext();) {
			ContentValues values = new ContentValues();
			values.put("biz_type", bizType);
			values.put("report_imsi", reportImsi);
			values.put("imsi", imsi);
			values.put("code", code);
			values.put("app_version", appVersion);
			values.put("os_version", osVersion);
			values.put("item", String.valueOf(it.next()));
			values.put("create_time", now);
			db.insert("biz_report", null, values);
		}
	}

	/**
	 * The upload state of the day's data of this kind, or -1 when nothing was tried.
	 */
	public int getUploadState(String imsi, int year, int month, int day, int kind) {
		Cursor cursor = getReadableDatabase().query("upload_state", new String[] { "state" },
				"imsi = ? AND year = ? AND month = ? AND day = ? AND kind = ?",
				args(imsi, year, month, day, kind), null, null, null);
		try {
			return cursor.moveToFirst() ? cursor.getInt(0) : -1;
		} finally {
			cursor.close();
		}
	}

	public void setUploadState(String imsi, int year, int month, int day, int kind, int state) {
		ContentValues values = new ContentValues();
		values.put("imsi", imsi);
		values.put("year", year);
		values.put("month", month);
		values.put("day", day);
		values.put("kind", kind);
		values.put("state", state);
		getWritableDatabase().insertWithOnConflict("upload_state", null, values,
				SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * Keeps a difference between local counting and the carrier's figures.
	 */
	public void saveDiffRecord(TaskRecord record) {
		ContentValues values = new ContentValues();
		values.put("type", record.getType());
		values.put("operator_used", record.getOperatorUsed());
		values.put("local_used", record.getLocalUsed());
		values.put("province", record.getProvince());
		values.put("imsi", record.getImsi());
		values.put("update_time", record.getUpdateTime().getTime());
		values.put("state", record.getState());
		values.put("summary", record.getSummary());
		values.put("remark", record.getRemark());
		getWritableDatabase().insert("diff_record", null, values);
	}

	/**
	 * Keeps a record of a sent message, such as a share SMS.
	 */
	public void save(ContactEntry entry) {
		ContentValues values = new ContentValues();
		values.put("entry_id", entry.getId());
		values.put("type", entry.getType());
		values.put("title", entry.getTitle());
		values.put("content", entry.getContent());
		values.put("extra", entry.getExtra());
		values.put("create_time", System.currentTimeMillis());
		getWritableDatabase().insert("share_record", null, values);
	}
}
