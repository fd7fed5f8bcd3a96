package com.ixrara.ixnovia.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.util.SparseArray;

import com.ixrara.ixnovia.comm.IxnoViaApplication;
import com.ixrara.ixnovia.comm.IxnoViaBinder;
import com.ixrara.ixnovia.comm.IxnoViaService;
import com.ixrara.ixnovia.model.PriorityItem;
import com.ixrara.ixnovia.model.UsageStatistics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = IxnoViaApplication.class)
public class CarrierServiceTest {
	private static final String IMSI = "460001234567890";

	/** Rows the phone's call log (or SMS store) holds in a test. */
	public static List<Object[]> rows = new ArrayList<Object[]>();

	/** Serves rows, whatever the query asks; CarrierService picks its records itself. */
	public static class PhoneRecords extends ContentProvider {
		public static String[] columns;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
				String sortOrder) {
			MatrixCursor cursor = new MatrixCursor(projection);
			for (Object[] row : rows) {
				Object[] values = new Object[projection.length];
				for (int i = 0; i < projection.length; i++) {
					for (int j = 0; j < columns.length; j++) {
						if (columns[j].equals(projection[i])) {
							values[i] = row[j];
						}
					}
				}
				cursor.addRow(values);
			}
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	private IxnoViaApplication app;
	private CarrierService carrier;
	private int year;
	private int month;

	@Before
	public void setUp() {
		app = (IxnoViaApplication) RuntimeEnvironment.getApplication();
		shadowOf((Application) app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSubscriberId(IMSI);
		rows.clear();
		carrier = new CarrierService(app);
		Calendar now = Calendar.getInstance();
		year = now.get(Calendar.YEAR);
		month = now.get(Calendar.MONTH);
	}

	private long at(int monthOffset, int day, int hour) {
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(year, month, 1);
		cal.add(Calendar.MONTH, monthOffset);
		cal.set(Calendar.DAY_OF_MONTH, day);
		cal.set(Calendar.HOUR_OF_DAY, hour);
		return cal.getTimeInMillis();
	}

	private void seedCalls(Object[]... calls) {
		PhoneRecords.columns = new String[] { CallLog.Calls.DATE, CallLog.Calls.DURATION,
				CallLog.Calls.TYPE, CallLog.Calls.NUMBER };
		for (Object[] call : calls) {
			rows.add(call);
		}
		Robolectric.setupContentProvider(PhoneRecords.class, CallLog.AUTHORITY);
	}

	@Test
	public void aRegisteredListenerGetsWhatTheServicesCheckerReports() {
		IxnoViaService service = Robolectric.buildService(IxnoViaService.class).get();
		BaseSmsChecker checker = new BaseSmsChecker(app);
		service.checkSms = checker;
		shadowOf((Application) app).setComponentNameAndServiceForBindService(
				new ComponentName(app, IxnoViaService.class), new IxnoViaBinder(service));
		CarrierService bound = new CarrierService(app);
		shadowOf(Looper.getMainLooper()).idle();
		final List<String> results = new ArrayList<String>();
		NoOpResultListener listener = new NoOpResultListener() {
			@Override
			public void onBalanceUpdated(int status, String info) {
				results.add(status + ":" + info);
			}
		};

		bound.addListener(listener);
		checker.notifyCallbacks(7, "no reply");
		bound.removeListener(listener);
		checker.notifyCallbacks(8, "late");

		assertEquals(1, results.size());
		assertEquals("7:no reply", results.get(0));
	}

	@Test
	public void callsOfTheMonthAreSummedByDayWithTheMonthUnderKeyZero() {
		seedCalls(new Object[] { at(0, 3, 10), 60L, 2, "13800000001" },
				new Object[] { at(0, 3, 18), 30L, 2, "13800000002" },
				new Object[] { at(0, 5, 9), 120L, 2, "13800000001" },
				new Object[] { at(0, 3, 11), 500L, 1, "13800000003" },
				new Object[] { at(-1, 3, 10), 700L, 2, "13800000001" });

		SparseArray stats = carrier.queryDayStats(CallLog.Calls.OUTGOING_TYPE, -1, year, month);

		PriorityItem day3 = (PriorityItem) stats.get(3);
		assertEquals(2, day3.getScore().intValue());
		assertEquals(90L, day3.getTimestamp());
		assertEquals(year, day3.getSortKey());
		assertEquals(month, day3.getGroup());
		assertEquals(120L, ((PriorityItem) stats.get(5)).getTimestamp());
		PriorityItem total = (PriorityItem) stats.get(0);
		assertEquals(3, total.getScore().intValue());
		assertEquals(210L, total.getTimestamp());
		assertNull(stats.get(4));
	}

	@Test
	public void nightHoursRunOverMidnight() {
		seedCalls(new Object[] { at(0, 2, 23), 100L, 2, "13800000001" },
				new Object[] { at(0, 3, 7), 40L, 2, "13800000001" },
				new Object[] { at(0, 3, 12), 900L, 2, "13800000001" });

		assertEquals(140L, carrier.getUsageSecondsBetweenHours(1, 0, 22, 8));
		assertEquals(900L, carrier.getUsageSecondsBetweenHours(1, 0, 9, 21));
	}

	@Test
	public void sentAndReceivedSmsAreCountedApart() {
		PhoneRecords.columns = new String[] { Telephony.Sms.DATE, Telephony.Sms.TYPE,
				Telephony.Sms.ADDRESS };
		rows.add(new Object[] { at(0, 4, 8), Telephony.Sms.MESSAGE_TYPE_SENT, "10086" });
		rows.add(new Object[] { at(0, 4, 9), Telephony.Sms.MESSAGE_TYPE_SENT, "10086" });
		rows.add(new Object[] { at(0, 6, 9), Telephony.Sms.MESSAGE_TYPE_SENT, "10086" });
		rows.add(new Object[] { at(0, 4, 9), Telephony.Sms.MESSAGE_TYPE_INBOX, "10086" });
		Robolectric.setupContentProvider(PhoneRecords.class, "sms");

		assertEquals(2, carrier.getMessageCount(4, year, month, 4));
		assertEquals(3, carrier.getMessageCount(4, year, month, -1));
		assertEquals(1, carrier.getMessageCount(3, year, month, 0));
	}

	@Test
	public void theMaxUseDayIsTheDayWithTheMostMobileTraffic() {
		app.getRecordStore().saveTrafficStats(IMSI, 2014, 2, 5, 9, 0, 100, 10, 100, 10);
		app.getRecordStore().saveTrafficStats(IMSI, 2014, 2, 6, 9, 0, 300, 10, 300, 10);
		app.getRecordStore().saveTrafficStats(IMSI, 2014, 2, 5, 22, 0, 300, 10, 300, 10);
		app.getRecordStore().saveTrafficStats(IMSI, 2014, 2, 7, 9, 0, 0, 0, 5000, 0);

		UsageStatistics max = carrier.getMaxUseDay(2014, 2);

		assertEquals(5, max.getDay());
		assertEquals(400L, max.getReceivedBytes());
	}
}
