package com.ixnovia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.CallLog;
import android.provider.Telephony;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrara.ixnovia.comm.IxnoViaApplication;
import com.ixrara.ixnovia.data.CarrierServiceTest;

import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The call, SMS and traffic lists as the user reaches them from the home screen, over rows that
 * the phone's call log, SMS store and the app's traffic records hold.
 */
@RunWith(RobolectricTestRunner.class)
public class UsageListsTest {
	private ScreenTestSupport s;
	private IxnoViaApplication app;
	private int year;
	private int month;

	@Before
	public void setUp() throws Exception {
		s = new ScreenTestSupport();
		app = (IxnoViaApplication) s.app;
		CarrierServiceTest.rows.clear();
		Calendar now = Calendar.getInstance();
		year = now.get(Calendar.YEAR);
		month = now.get(Calendar.MONTH);
	}

	@After
	public void tearDown() {
		s.stop();
	}

	/** The texts of a list row, as its adapter shows it. */
	private static String row(ListView list, int position) {
		return String.join("|", ScreenTestSupport.texts(list.getAdapter().getView(position, null, list)));
	}

	private long at(int day, int hour) {
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(year, month, day, hour, 10);
		return cal.getTimeInMillis();
	}

	@Test
	public void callDaysListAndADaysDetailShowCountsAndMinutes() {
		CarrierServiceTest.PhoneRecords.columns = new String[] { CallLog.Calls.DATE, CallLog.Calls.DURATION,
				CallLog.Calls.TYPE, CallLog.Calls.NUMBER };
		CarrierServiceTest.rows.add(new Object[] { at(1, 9), 300L, 2, "13800000001" });
		CarrierServiceTest.rows.add(new Object[] { at(1, 15), 150L, 2, "13800000002" });
		Robolectric.setupContentProvider(CarrierServiceTest.PhoneRecords.class, CallLog.AUTHORITY);
		s.startMain();
		s.settle();

		s.tap(R.id.linearLayout_home_item_call);
		s.tap(R.id.linearLayout_call_analyse);
		Fragment days = s.tap(R.id.textView_call_analyse_see);
		assertTrue(days instanceof CallDaysFragment);
		ListView list = (ListView) days.getView().findViewById(R.id.listView_net_days);
		assertEquals((month + 1) + "月1日|2次|7分钟", row(list, 0));
		assertEquals((month + 1) + "月2日| - | - ", row(list, 1));

		Fragment hours = s.open(list, 0);
		assertTrue(hours instanceof CallDaysViewFragment);
		ListView hourList = (ListView) hours.getView().findViewById(R.id.listView_net_days_hour);
		assertEquals("上午 9:00|1次|5分钟", row(hourList, 9));
	}

	/** Every text the screen shows, one line each. */
	private static String screen(Fragment fragment) {
		return String.join("\n", ScreenTestSupport.texts(fragment.getView()));
	}

	private void seedSms(Object[]... messages) {
		CarrierServiceTest.PhoneRecords.columns = new String[] { Telephony.Sms.DATE, Telephony.Sms.TYPE,
				Telephony.Sms.ADDRESS };
		for (Object[] message : messages) {
			CarrierServiceTest.rows.add(message);
		}
		Robolectric.setupContentProvider(CarrierServiceTest.PhoneRecords.class, "sms");
	}

	@Test
	public void smsDaysListAndADaysDetailShowTheSentMessages() {
		seedSms(new Object[] { at(1, 8), Telephony.Sms.MESSAGE_TYPE_SENT, "10086" },
				new Object[] { at(1, 20), Telephony.Sms.MESSAGE_TYPE_SENT, "13800000001" },
				new Object[] { at(1, 21), Telephony.Sms.MESSAGE_TYPE_INBOX, "10086" });
		s.startMain();
		s.settle();

		s.tap(R.id.linearLayout_home_item_sms);
		s.tap(R.id.linearLayout_sms_analyse);
		Fragment days = s.tap(R.id.textView_sms_analyse_see);
		assertTrue(days instanceof SmsDaysFragment);
		ListView list = (ListView) days.getView().findViewById(R.id.listView_net_days);
		assertEquals((month + 1) + "月1日|2条", row(list, 0));

		Fragment hours = s.open(list, 0);
		assertTrue(hours instanceof SmsDaysViewFragment);
		ListView hourList = (ListView) hours.getView().findViewById(R.id.listView_net_days_hour);
		assertEquals("上午 8:00|1条", row(hourList, 8));
		assertEquals("下午 8:00|1条", row(hourList, 20));
	}

	@Test
	public void anSmsAtNoonIsLabelledAfternoon() {
		seedSms(new Object[] { at(1, 12), Telephony.Sms.MESSAGE_TYPE_SENT, "10086" });
		s.startMain();
		s.settle();

		s.tap(R.id.linearLayout_home_item_sms);
		s.tap(R.id.linearLayout_sms_analyse);
		ListView list = (ListView) s.tap(R.id.textView_sms_analyse_see).getView().findViewById(R.id.listView_net_days);
		ListView hourList = (ListView) s.open(list, 0).getView().findViewById(R.id.listView_net_days_hour);
		assertEquals("下午 12:00|1条", row(hourList, 12));
	}

	@Test
	public void aMonthWithNoMessagesShowsADashForEachDay() {
		seedSms();
		s.startMain();
		s.settle();

		s.tap(R.id.linearLayout_home_item_sms);
		s.tap(R.id.linearLayout_sms_analyse);
		ListView list = (ListView) s.tap(R.id.textView_sms_analyse_see).getView().findViewById(R.id.listView_net_days);
		assertEquals(Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH), list.getAdapter().getCount());
		assertEquals((month + 1) + "月1日| - ", row(list, 0));
	}

	@Test
	public void trafficDaysADaysHoursAndTheAppRankingShowTheStoredTraffic() {
		app.getRecordStore().saveTrafficStats(ScreenTestSupport.IMSI, year, month, 1, 9, 0, 1024 * 1024, 1024 * 1024, 1024 * 1024, 1024 * 1024);
		app.getRecordStore().saveTrafficStatsApp(ScreenTestSupport.IMSI, "com.example.video", year, month,
				Calendar.getInstance().get(Calendar.DAY_OF_MONTH), 3 * 1024 * 1024, 1024 * 1024, 5 * 1024 * 1024, 1024 * 1024);
		s.startMain();
		s.settle();

		Fragment net = s.tap(R.id.linearLayout_home_item_net);
		Fragment days = s.tap(R.id.textView_net_day_info);
		assertTrue(days instanceof NetDaysFragment);
		ListView list = (ListView) days.getView().findViewById(R.id.listView_net_days);
		assertEquals((month + 1) + "月1日|2.00 M", row(list, 0));
		Fragment hours = s.open(list, 0);
		assertTrue(hours instanceof NetDaysViewFragment);
		ListView hourList = (ListView) hours.getView().findViewById(R.id.listView_net_days_hour);
		assertEquals("上午 9:00|2.00 M", row(hourList, 9));

		s.main.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, net).commit();
		s.settle();
		Fragment ranking = s.tap(R.id.textView_net_ranking);
		assertTrue(ranking instanceof NetAppFragment);
		ListView month = (ListView) ranking.getView().findViewById(R.id.listView_net_app_month);
		// mobile 3 + 1 MB; the rest of the 6 MB went over WiFi
		assertEquals("com.example.video|4.00M|2.00M", row(month, 0));
	}

	@Test
	public void trafficAtNoonIsLabelledAfternoon() {
		app.getRecordStore().saveTrafficStats(ScreenTestSupport.IMSI, year, month, 1, 12, 0, 1024 * 1024, 1024 * 1024, 1024 * 1024, 1024 * 1024);
		s.startMain();
		s.settle();

		s.tap(R.id.linearLayout_home_item_net);
		ListView list = (ListView) s.tap(R.id.textView_net_day_info).getView().findViewById(R.id.listView_net_days);
		ListView hourList = (ListView) s.open(list, 0).getView().findViewById(R.id.listView_net_days_hour);
		assertEquals("下午 12:00|2.00 M", row(hourList, 0));
	}

	@Test
	public void wlanAndAreaTrafficShowTheirRows() {
		s.startMain();
		s.settle();
		s.tap(R.id.linearLayout_home_item_net);
		Fragment wlan = s.tap(R.id.textView_net_wlan);
		assertTrue(wlan instanceof NetWlanFragment);
		assertTrue(screen(wlan), screen(wlan).contains("WLAN包10元\n20小时WLAN\n开通"));

		((BaseFragment) wlan).switchFragment(new AreaTrafficFragment(), false);
		s.settle();
		ViewGroup apps = (ViewGroup) s.current().getView().findViewById(R.id.area_app_list);
		assertEquals(2, apps.getChildCount());
		assertEquals("微信", ((TextView) apps.getChildAt(0).findViewById(R.id.area_app_name)).getText().toString());
		assertTrue(screen(s.current()).contains("动感地带28元套餐"));
	}

	@Test
	public void areaTrafficRefreshShowsEachAppOnce() {
		s.startMain();
		s.settle();
		s.tap(R.id.linearLayout_home_item_net);
		((BaseFragment) s.tap(R.id.textView_net_wlan)).switchFragment(new AreaTrafficFragment(), false);
		s.settle();
		ViewGroup apps = (ViewGroup) s.current().getView().findViewById(R.id.area_app_list);
		assertEquals(2, apps.getChildCount());

		s.tap(R.id.imageView_top_refresh);
		assertEquals(2, apps.getChildCount());
	}

	@Test
	public void aTipPackShowsItsFeeFromTheServer() {
		s.startMain();
		s.settle();
		s.tap(R.id.linearLayout_home_item_call);
		Fragment tips = s.tap(R.id.linearLayout_call_tippack);
		assertTrue(tips instanceof CallTipPackFragment);
		assertTrue(screen(tips), screen(tips).contains("语音包20元\n20.0元/月\n本地主叫200分钟"));
	}
}
