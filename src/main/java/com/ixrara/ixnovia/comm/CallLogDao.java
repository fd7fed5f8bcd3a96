package com.ixrara.ixnovia.comm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.ixrara.ixnovia.model.UsageStatistics;

/**
 * The app's local database: which screens (modules) the user opened and for how long, and the
 * data traffic that TrafficMonitor counts. Traffic is kept per SIM (imsi) and hour; each save adds
 * an increment to the hour's row. The last raw counter readings are kept per SIM so that counting
 * can go on after a restart. Months are zero-based, as Calendar.MONTH gives them.
 */
public class CallLogDao extends SQLiteOpenHelper {
	static final String DATABASE_NAME = "ixnovia.db";
	static final int DATABASE_VERSION = 1;

	public CallLogDao(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE module_use_log (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " module TEXT, device_id TEXT, imsi TEXT, version TEXT,"
				+ " start_time INTEGER, end_time INTEGER)");
		db.execSQL("CREATE TABLE traffic_stats (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " imsi TEXT, year INTEGER, month INTEGER, day INTEGER, hour INTEGER,"
				+ " hour_key INTEGER, sub_state INTEGER, mobile_rx INTEGER, mobile_tx INTEGER,"
				+ " total_rx INTEGER, total_tx INTEGER)");
		db.execSQL("CREATE INDEX traffic_stats_hour ON traffic_stats (imsi, hour_key)");
		db.execSQL("CREATE TABLE traffic_stats_app (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " imsi TEXT, package_name TEXT, year INTEGER, month INTEGER, day INTEGER,"
				+ " mobile_rx INTEGER, mobile_tx INTEGER, total_rx INTEGER, total_tx INTEGER)");
		db.execSQL("CREATE TABLE traffic_stats_last (imsi TEXT PRIMARY KEY,"
				+ " mobile_rx INTEGER, mobile_tx INTEGER, total_rx INTEGER, total_tx INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * One sortable number per hour: 2014, March (2), 5th, 14h gives 2014020514.
	 */
	protected static long hourKey(int year, int month, int day, int hour) {
		return ((year * 100L + month) * 100L + day) * 100L + hour;
	}

	protected static String[] args(Object... values) {
		String[] result = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			result[i] = String.valueOf(values[i]);
		}
		return result;
	}

	/**
	 * Starts a use of a screen; endModuleUse closes the latest open one of the same name.
	 */
	public void insertModuleUseLog(String module, String deviceId, String imsi, String version) {
		ContentValues values = new ContentValues();
		values.put("module", module);
		values.put("device_id", deviceId);
		values.put("imsi", imsi);
		values.put("version", version);
		values.put("start_time", System.currentTimeMillis());
		values.put("end_time", 0L);
		getWritableDatabase().insert("module_use_log", null, values);
	}

	public void endModuleUse(String module) {
		ContentValues values = new ContentValues();
		values.put("end_time", System.currentTimeMillis());
		getWritableDatabase().update("module_use_log", values,
				"_id = (SELECT MAX(_id) FROM module_use_log WHERE module = ? AND end_time = 0)",
				args(module));
	}

	/**
	 * Adds the traffic counted since the last save to the hour's row for this SIM and network
	 * sub state.
	 */
	public synchronized void saveTrafficStats(String imsi, int year, int month, int day, int hour,
			int subState, long mobileRx, long mobileTx, long totalRx, long totalTx) {
		SQLiteDatabase db = getWritableDatabase();
		SQLiteStatement update = db.compileStatement("UPDATE traffic_stats SET"
				+ " mobile_rx = mobile_rx + ?, mobile_tx = mobile_tx + ?,"
				+ " total_rx = total_rx + ?, total_tx = total_tx + ?"
				+ " WHERE imsi = ? AND hour_key = ? AND sub_state = ?");
		int updated;
		try {
			update.bindLong(1, mobileRx);
			update.bindLong(2, mobileTx);
			update.bindLong(3, totalRx);
			update.bindLong(4, totalTx);
			update.bindString(5, String.valueOf(imsi));
			update.bindLong(6, hourKey(year, month, day, hour));
			update.bindLong(7, subState);
			updated = update.executeUpdateDelete();
		} finally {
			update.close();
		}
		if (updated == 0) {
			ContentValues values = new ContentValues();
			values.put("imsi", String.valueOf(imsi));
			values.put("year", year);
			values.put("month", month);
			values.put("day", day);
			values.put("hour", hour);
			values.put("hour_key", hourKey(year, month, day, hour));
			values.put("sub_state", subState);
			values.put("mobile_rx", mobileRx);
			values.put("mobile_tx", mobileTx);
			values.put("total_rx", totalRx);
			values.put("total_tx", totalTx);
			db.insert("traffic_stats", null, values);
		}
	}

	/**
	 * Adds one app's traffic to its row for the day.
	 */
	public synchronized void saveTrafficStatsApp(String imsi, String packageName, int year, int month,
			int day, long mobileRx, long mobileTx, long totalRx, long totalTx) {
		SQLiteDatabase db = getWritableDatabase();
		SQLiteStatement update = db.compileStatement("UPDATE traffic_stats_app SET"
				+ " mobile_rx = mobile_rx + ?, mobile_tx = mobile_tx + ?,"
				+ " total_rx = total_rx + ?, total_tx = total_tx + ?"
				+ " WHERE imsi = ? AND package_name = ? AND year = ? AND month = ? AND day = ?");
		int updated;
		try {
			update.bindLong(1, mobileRx);
			update.bindLong(2, mobileTx);
			update.bindLong(3, totalRx);
			update.bindLong(4, totalTx);
			update.bindString(5, String.valueOf(imsi));
			update.bindString(6, String.valueOf(packageName));
			update.bindLong(7, year);
			update.bindLong(8, month);
			update.bindLong(9, day);
			updated = update.executeUpdateDelete();
		} finally {
			update.close();
		}
		if (updated == 0) {
			ContentValues values = new ContentValues();
			values.put("imsi", String.valueOf(imsi));
			values.put("package_name", packageName);
			values.put("year", year);
			values.put("month", month);
			values.put("day", day);
			values.put("mobile_rx", mobileRx);
			values.put("mobile_tx", mobileTx);
			values.put("total_rx", totalRx);
			values.put("total_tx", totalTx);
			db.insert("traffic_stats_app", null, values);
		}
	}

	/**
	 * The raw counter readings saved last for this SIM (mobile in received / sent bytes, all
	 * networks in the total ones), or null if none were saved.
	 */
	public UsageStatistics getTrafficStatsLast(String imsi) {
		Cursor cursor = getReadableDatabase().rawQuery(
				"SELECT mobile_rx, mobile_tx, total_rx, total_tx FROM traffic_stats_last WHERE imsi = ?",
				args(imsi));
		try {
			if (!cursor.moveToFirst()) {
				return null;
			}
			UsageStatistics stat = new UsageStatistics();
			stat.setReceivedBytes(cursor.getLong(0));
			stat.setSentBytes(cursor.getLong(1));
			stat.setTotalReceivedBytes(cursor.getLong(2));
			stat.setTotalSentBytes(cursor.getLong(3));
			return stat;
		} finally {
			cursor.close();
		}
	}

	public void updateTrafficStatsLast(String imsi, long mobileRx, long mobileTx, long totalRx,
			long totalTx) {
		ContentValues values = new ContentValues();
		values.put("imsi", String.valueOf(imsi));
		values.put("mobile_rx", mobileRx);
		values.put("mobile_tx", mobileTx);
		values.put("total_rx", totalRx);
		values.put("total_tx", totalTx);
		getWritableDatabase().insertWithOnConflict("traffic_stats_last", null, values,
				SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * Traffic of one day for this SIM; zero when nothing was counted.
	 */
	public UsageStatistics getDailyTrafficSummary(String imsi, int year, int month, int day) {
		UsageStatistics stat = sumTraffic(imsi, hourKey(year, month, day, 0),
				hourKey(year, month, day + 1, 0));
		stat.setYear(year);
		stat.setMonth(month);
		stat.setDay(day);
		return stat;
	}

	/**
	 * Traffic of one month for this SIM; zero when nothing was counted.
	 */
	public UsageStatistics getMonthlyTrafficSummary(String imsi, int year, int month) {
		UsageStatistics stat = sumTraffic(imsi, hourKey(year, month, 0, 0),
				hourKey(year, month + 1, 0, 0));
		stat.setYear(year);
		stat.setMonth(month);
		return stat;
	}

	/**
	 * Sums the hours from fromKey (inclusive) to toKey (exclusive), both made by hourKey.
	 */
	protected UsageStatistics sumTraffic(String imsi, long fromKey, long toKey) {
		Cursor cursor = getReadableDatabase().rawQuery(
				"SELECT SUM(mobile_rx), SUM(mobile_tx), SUM(total_rx), SUM(total_tx) FROM traffic_stats"
						+ " WHERE imsi = ? AND hour_key >= ? AND hour_key < ?",
				args(imsi, fromKey, toKey));
		UsageStatistics stat = new UsageStatistics();
		try {
			if (cursor.moveToFirst()) {
				stat.setReceivedBytes(cursor.getLong(0));
				stat.setSentBytes(cursor.getLong(1));
				stat.setTotalReceivedBytes(cursor.getLong(2));
				stat.setTotalSentBytes(cursor.getLong(3));
			}
		} finally {
			cursor.close();
		}
		return stat;
	}
}
