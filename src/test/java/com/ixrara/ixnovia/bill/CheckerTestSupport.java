package com.ixrara.ixnovia.bill;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.ixrara.ixnovia.comm.IxnoViaService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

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
}
