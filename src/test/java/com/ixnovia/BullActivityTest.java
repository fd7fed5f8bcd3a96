package com.ixnovia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixrara.ixnovia.comm.IxnoViaApplication;
import com.ixrara.ixnovia.push.PushNotifier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Notices in BullActivity: a plain one, and a bulletin of the stand-in server whose button opens a
 * screen.
 */
@RunWith(RobolectricTestRunner.class)
public class BullActivityTest {

	private ScreenTestSupport s;
	private Application app;

	@Before
	public void setUp() throws Exception {
		s = new ScreenTestSupport();
		s.startService(new ComponentName(s.app, MainActivity.class));
		app = s.app;
	}

	@After
	public void tearDown() {
		s.stop();
	}

	private static Dialog show(Intent intent) {
		Robolectric.buildActivity(BullActivity.class, intent).setup();
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void aPlainNoticeShowsOnlyItsCloseButton() {
		Intent intent = new Intent(app, BullActivity.class);
		intent.putExtra("tipType", 1);
		intent.putExtra("title", "话费提醒");
		intent.putExtra("content", "您的话费余额不足10元");
		Dialog dialog = show(intent);
		assertEquals("您的话费余额不足10元", ((TextView) dialog.findViewById(R.id.textView_bull_content)).getText().toString());
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.button_bull_close).getVisibility());
		assertEquals(View.GONE, dialog.findViewById(R.id.button_bull_other).getVisibility());
		assertEquals(View.GONE, dialog.findViewById(R.id.button_bull_share).getVisibility());
	}

	@Test
	public void everyBulletinOfOneCheckStaysShown() {
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		new PushNotifier("89860012345678901234", app, ((IxnoViaApplication) app).getApiClient(), notifications, 10500)
				.checkBulletin(ScreenTestSupport.IMSI);
		Notification first = shadowOf(notifications).getNotification("1001", 10500);
		assertNotNull("the first bulletin was replaced", first);
		assertEquals("积分可以换话费啦", shadowOf(first).getContentTitle().toString());
		assertNotNull(shadowOf(notifications).getNotification("1002", 10500));
	}

	@Test
	public void aBulletinsButtonOpensTheScreenItNames() throws Exception {
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		new PushNotifier("89860012345678901234", app, ((IxnoViaApplication) app).getApiClient(), notifications, 10500)
				.checkBulletin(ScreenTestSupport.IMSI);
		Notification notification = shadowOf(notifications).getNotification("1002", 10500);
		assertNotNull("no bulletin shown", notification);
		Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();

		Dialog dialog = show(tapped);
		Button open = (Button) dialog.findViewById(R.id.button_bull_other);
		assertEquals(View.VISIBLE, open.getVisibility());
		assertEquals("去兑换", open.getText().toString());
		open.performClick();

		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		MainActivity main = s.startMain(next);
		Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		assertTrue(shown instanceof IntegralDetailFragment);
		assertEquals("the goods of the bulletin", 304, ((IntegralDetailFragment) shown).getPosition());
		TextView name = (TextView) main.findViewById(R.id.integral_name);
		ScreenTestSupport.waitFor("the goods' name", () -> name.getText().length() > 0);
		assertEquals("流量100M", name.getText().toString());
	}
}
