package com.ixrara.ixnovia.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixnovia.BizViewActivity;
import com.ixnovia.ChargeActivity;
import com.ixnovia.MainActivity;
import com.ixnovia.R;
import com.ixnovia.ScreenTestSupport;
import com.ixrara.ixnovia.data.BaseSmsChecker;
import com.ixrara.ixnovia.data.ResultListener;
import com.ixrara.ixnovia.model.ContactInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The screens that the service's notifications open: the charge summary from the status
 * notification, and the data add-on packs from the low-data notification.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationScreensTest {

	private ScreenTestSupport s;
	private IxnoViaService service;

	@Before
	public void setUp() throws Exception {
		s = new ScreenTestSupport();
		service = s.startService();
	}

	@After
	public void tearDown() {
		s.stop();
	}

	/** The activity that a tap on the notification starts, started from that intent. */
	private static <T extends android.app.Activity> T tap(Notification notification, Class<T> type) {
		Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	@Test
	public void theStatusNotificationOpensTheChargeSummary() {
		// The checker's answers, as the service's own listener keeps them.
		for (ResultListener listener : service.checkSms.resultListeners) {
			listener.onAccountUpdated(58.5, new ArrayList(), new Date());
			listener.onNetUsageUpdated(0d, 42.3, new ArrayList(), new Date());
			listener.onCallUsageUpdated(3, 0, new ArrayList(), new Date(), new ArrayList(), new ArrayList());
		}
		service.updateForegroundNotification(true);

		ChargeActivity charge = tap(shadowOf(service).getLastForegroundNotification(), ChargeActivity.class);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("58.5", ((TextView) dialog.findViewById(R.id.textView_charge_total)).getText().toString());
		assertEquals("当前余额:42.30元", ((TextView) dialog.findViewById(R.id.textView_charge_balance)).getText().toString());
		assertEquals("当前在用业务为3项", ((TextView) dialog.findViewById(R.id.textView_charge_biz)).getText().toString());

		// The details are the charge screen of MainActivity.
		dialog.findViewById(R.id.button_charge_detail).performClick();
		Intent next = shadowOf(charge).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(0, next.getIntExtra("startIndex", -1));
		assertTrue(charge.isFinishing());
	}

	@Test
	public void theLowDataNotificationOffersTheAddOnPacks() {
		final List<ContactInfo> packs = new ArrayList<ContactInfo>();
		for (String name : new String[] { "3元流量加油包", "5元流量叠加包" }) {
			ContactInfo pack = new ContactInfo();
			pack.setName("net");
			pack.setTitle(name);
			pack.setAddress(name + "，当月有效");
			pack.setImagePath("流量已不足，建议开通" + name);
			pack.setContent("您目前的流量剩余已不足，建议您立即开通" + name);
			packs.add(pack);
		}
		// A province checker suggests the packs when little data is left.
		service.checkSms = new BaseSmsChecker(service) {
			@Override
			public List getFlowSuggestions() {
				return packs;
			}
		};
		Calendar now = Calendar.getInstance();
		service.netListener.onMonthBytesUpdated(now.get(Calendar.YEAR), now.get(Calendar.MONTH), 6L * 1024 * 1024);

		NotificationManager manager = (NotificationManager) s.app.getSystemService(Context.NOTIFICATION_SERVICE);
		BizViewActivity offer = tap(shadowOf(manager).getNotification(13000), BizViewActivity.class);
		LinearLayout rows = (LinearLayout) offer.findViewById(R.id.linearLayout_biz_view_activity_bizs);
		assertEquals(2, rows.getChildCount());
		for (int i = 0; i < 2; i++) {
			View row = rows.getChildAt(i);
			assertEquals(packs.get(i).getTitle(),
					((TextView) row.findViewById(R.id.textView_open_biz_dialog_item_name)).getText().toString());
			assertEquals(packs.get(i).getAddress(),
					((TextView) row.findViewById(R.id.textView_open_biz_dialog_item_info)).getText().toString());
		}
		assertTrue(((CheckBox) rows.getChildAt(0).findViewById(R.id.checkBox_open_biz_dialog_item)).isChecked());
		assertEquals(packs.get(0).getContent(),
				((TextView) offer.findViewById(R.id.textView_biz_view_activity_recommend)).getText().toString());
	}
}
