package com.ixrara.ixnovia.bill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.ixrara.ixnovia.comm.IxnoViaService;
import com.ixrara.ixnovia.data.BaseSmsChecker;
import com.ixrara.ixnovia.data.NoOpResultListener;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The province checkers' tests start the service as the app does, with the province saved as the
 * choose screen saves it, and talk to the checker through SMS: what goes out is read off
 * ShadowSmsManager, a reply comes in as an SMS_RECEIVED broadcast.
 */
public final class CheckerTestSupport {

	public static final String IMSI = "460001234567890";

	private CheckerTestSupport() {
	}

	/** Starts the service for a SIM whose province is the given code; its checker is checkSms. */
	public static IxnoViaService startService(String provinceCode) {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		TelephonyManager manager = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(manager).setSubscriberId(IMSI);
		shadowOf(manager).setSimSerialNumber("89860012345678901234");
		shadowOf(manager).setDeviceId("860000000000001");
		app.getSharedPreferences("com.ixrara.ixnovia.SETTING_PREFS_NAME", Context.MODE_PRIVATE).edit()
				.putString("setting_province_code_" + IMSI, provinceCode).commit();
		return Robolectric.buildService(IxnoViaService.class).create().get();
	}

	/** The last SMS that went out: destination and text. */
	public static ShadowSmsManager.TextSmsParams lastSent() {
		return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
	}

	/** Delivers an incoming SMS from the given number (e.g. "10086") as the system does. */
	public static void receiveSms(String from, String body) {
		Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
		intent.putExtra("pdus", new Object[] { deliverPdu("86" + from, body) });
		intent.putExtra("format", "3gpp");
		RuntimeEnvironment.getApplication().sendOrderedBroadcast(intent, null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A GSM SMS-DELIVER PDU from an international number, with a UCS-2 body. */
	public static byte[] deliverPdu(String internationalNumber, String body) {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		out.write(0x00); // no SMSC
		out.write(0x04); // SMS-DELIVER, no more messages
		out.write(internationalNumber.length());
		out.write(0x91); // international number
		for (int i = 0; i < internationalNumber.length(); i += 2) {
			int low = internationalNumber.charAt(i) - '0';
			int high = i + 1 < internationalNumber.length() ? internationalNumber.charAt(i + 1) - '0' : 0x0F;
			out.write((high << 4) | low);
		}
		out.write(0x00); // protocol id
		out.write(0x08); // UCS-2
		byte[] time = { 0x52, 0x21, 0x51, 0x21, 0x43, 0x00, 0x23 };
		out.write(time, 0, time.length);
		byte[] text;
		try {
			text = body.getBytes("UTF-16BE");
		} catch (java.io.UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		out.write(text.length);
		out.write(text, 0, text.length);
		return out.toByteArray();
	}

	/** Rows of table in the checker's database that match where (an SQL condition). */
	public static int count(BaseSmsChecker checker, String table, String where) {
		Cursor cursor = checker.dataStore.getReadableDatabase().rawQuery(
				"SELECT COUNT(*) FROM " + table + " WHERE " + where, null);
		try {
			cursor.moveToFirst();
			return cursor.getInt(0);
		} finally {
			cursor.close();
		}
	}

	/**
	 * Unsubscribes 手机报: the services in use are queried, servicesReply lists it as service 1 and
	 * the index "1" goes out but gets no reply. Its timeout must tell calls and end the task as
	 * timed out (-2).
	 */
	public static void unsubscribeIndexTimesOut(BaseSmsChecker checker, String servicesReply, List<String> calls) {
		checker.unsubscribeBiz("手机报", 2, 300000L);
		assertEquals("0000", lastSent().getText());
		receiveSms("10086", servicesReply);
		assertEquals("1", lastSent().getText());
		long token = checker.checkStartTimes.get(7);

		checker.pendingMap.get(token).run();

		assertEquals("status 7 退订业务超时,业务：手机报 退订不成功，请您稍后再试!", calls.get(calls.size() - 1));
		assertFalse(checker.pendingMap.containsKey(token));
		assertEquals(1, count(checker, "task_record", "exit_time = " + token + " AND status = -2"));
	}

	/** Status of the first row of table in the checker's database; fails when it has none. */
	public static int firstStatus(BaseSmsChecker checker, String table) {
		return status(checker, "SELECT status FROM " + table + " ORDER BY _id LIMIT 1");
	}

	/** Status of the last row of table in the checker's database; fails when it has none. */
	public static int lastStatus(BaseSmsChecker checker, String table) {
		return status(checker, "SELECT status FROM " + table + " ORDER BY _id DESC LIMIT 1");
	}

	private static int status(BaseSmsChecker checker, String sql) {
		Cursor cursor = checker.dataStore.getReadableDatabase().rawQuery(sql, null);
		try {
			assertTrue(cursor.moveToFirst());
			return cursor.getInt(0);
		} finally {
			cursor.close();
		}
	}

	/**
	 * Listener that keeps the score it was told, and as "title|success" each SMS sent and as
	 * "type|text" each timeout notice.
	 */
	public static class Recorder extends NoOpResultListener {
		public final List<String> results = new ArrayList<String>();
		public int score = -1;

		@Override
		public void onMessageCountUpdated(int score) {
			this.score = score;
		}

		@Override
		public void onSmsSent(String title, String message, boolean success) {
			results.add(title + "|" + success);
		}

		@Override
		public void onBalanceUpdated(int status, String info) {
			results.add(status + "|" + info);
		}
	}
}
