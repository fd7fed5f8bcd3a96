package com.ixrara.ixnovia.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.ixrara.ixnovia.bill.CheckerTestSupport;
import com.ixrara.ixnovia.data.BaseSmsChecker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = IxnoViaApplication.class)
public class IxnoViaServiceSmsTest {

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		TelephonyManager manager = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(manager).setSubscriberId("460001234567890");
		shadowOf(manager).setSimSerialNumber("89860012345678901234");
		shadowOf(manager).setDeviceId("860000000000001");
	}

	/** Records the replies the service hands to its checker. */
	static class RecordingChecker extends BaseSmsChecker {
		final List<String> handled = new ArrayList<String>();

		RecordingChecker(Context context) {
			super(context);
		}

		@Override
		public boolean handleSms(String number, String body, int smsType) {
			handled.add(number + "|" + body + "|" + smsType);
			return false;
		}
	}

	@Test
	public void startedServiceReadsTheSimAndKeepsAChecker() {
		IxnoViaService service = Robolectric.buildService(IxnoViaService.class).create().get();

		assertEquals("460001234567890", service.imsi);
		assertEquals("89860012345678901234", service.iccid);
		assertNotNull(service.checkSms);
		// no province chosen yet for this SIM
		assertNull(service.checkSms.getProvinceCode());
		assertEquals("460001234567890", service.checkSms.imsi);
	}

	@Test
	public void incomingSmsReachesTheChecker() {
		IxnoViaService service = Robolectric.buildService(IxnoViaService.class).create().get();
		RecordingChecker checker = new RecordingChecker(service);
		service.checkSms = checker;

		Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
		intent.putExtra("pdus", new Object[] { CheckerTestSupport.deliverPdu("8610086", "余额50元") });
		intent.putExtra("format", "3gpp");
		app.sendOrderedBroadcast(intent, null);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, checker.handled.size());
		// the +86 of the sender is dropped; 2 marks the SMS broadcast as the source
		assertEquals("10086|余额50元|2", checker.handled.get(0));
	}
}
