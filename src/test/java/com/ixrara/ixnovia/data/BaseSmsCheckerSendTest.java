package com.ixrara.ixnovia.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.ixrara.ixnovia.comm.IxnoViaApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

@RunWith(RobolectricTestRunner.class)
@Config(application = IxnoViaApplication.class)
public class BaseSmsCheckerSendTest {

	private BaseSmsChecker checker;

	@Before
	public void setUp() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		TelephonyManager manager = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(manager).setSubscriberId("460001234567890");
		checker = new BaseSmsChecker(app);
	}

	@Test
	public void sendSmsGoesOutAndWaitsForTheReply() {
		checker.sendSms("10086", "101", 1, null, 600000L);

		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		assertEquals("10086", sms.getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("101", sms.getLastSentTextMessageParams().getText());
		// the check of type 1 stays pending, with its timeout scheduled, until the reply ends it
		long token = checker.checkStartTimes.get(1).longValue();
		assertTrue(checker.pendingMap.containsKey(Long.valueOf(token)));
		checker.timer.cancel();
	}

	@Test
	public void removeTaskCancelsTheTimeoutOfTheCheck() {
		final boolean[] ran = { false };
		TimerTask timeout = new TimerTask() {
			@Override
			public void run() {
				ran[0] = true;
			}
		};
		checker.sendSmsWithTask("10086", "102", 2, null, timeout, 600000L);
		long token = checker.checkStartTimes.get(2).longValue();

		checker.removeTask(token, 2);

		assertFalse(checker.pendingMap.containsKey(Long.valueOf(token)));
		// a cancelled TimerTask cannot be cancelled again
		assertFalse(timeout.cancel());
		assertFalse(ran[0]);
	}

	@Test
	public void aReplyToOneQueryLeavesTheTimeoutOfTheNextOne() {
		final List<String> told = new ArrayList<String>();
		checker.resultListeners.add(new NoOpResultListener() {
			@Override
			public void onBalanceUpdated(int status, String info) {
				told.add(status + ":" + info);
			}
		});
		// back to back, from the start of a millisecond, so usually in the same one
		for (long ms = System.currentTimeMillis(); System.currentTimeMillis() == ms;) {
		}
		checker.sendSms("10086", "101", 1, null, 600000L);
		checker.sendSms("10086", "102", 2, null, 600000L);
		long first = checker.checkStartTimes.get(1).longValue();
		long second = checker.checkStartTimes.get(2).longValue();

		// the reply to the first query ends it
		checker.removeTask(first, 2);

		// the second query still times out and tells the listeners
		TimerTask timeout = checker.pendingMap.get(Long.valueOf(second));
		assertNotNull(timeout);
		timeout.run();
		assertEquals("[2:查询超时,请您稍后再试!]", told.toString());
		assertNotEquals(first, second);
		checker.timer.cancel();
	}
}
