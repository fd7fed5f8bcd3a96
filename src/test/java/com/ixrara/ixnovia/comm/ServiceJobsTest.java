package com.ixrara.ixnovia.comm;

import static com.ixnovia.ScreenTestSupport.IMSI;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.ixnovia.DebugFragment;
import com.ixnovia.MainActivity;
import com.ixnovia.R;
import com.ixnovia.ScreenTestSupport;
import com.ixrara.ixnovia.model.TaskRecord;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The background jobs of IxnoViaService, with the service started as the app starts it (by
 * MainActivity) and the stand-in server answering.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest {
	private ScreenTestSupport s;
	private Application app;
	private IxnoViaService service;
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		s = new ScreenTestSupport();
		app = s.app;
	}

	@After
	public void tearDown() {
		s.stop();
	}

	/**
	 * Opens MainActivity as the splash does; the service it starts is created, bound to it and
	 * given its start command.
	 */
	private void startApp() {
		service = s.startService();
		main = s.startMain();
		s.startCommand();
	}

	@Test
	public void mainActivityStartsTheService() {
		startApp();
		// Robolectric lists bound services among the started ones: one more intent than
		// connections is the start, which keeps the service watching when MainActivity goes.
		int intents = 0;
		for (Intent intent : shadowOf(app).getAllStartedServices()) {
			if (IxnoViaService.class.getName().equals(intent.getComponent().getClassName())) {
				intents++;
			}
		}
		assertEquals(shadowOf(app).getBoundServiceConnections().size() + 1, intents);
	}

	@Test
	public void serviceStartReportsTheInstall() throws Exception {
		startApp();
		String report = request("/update/install");
		assertNotNull("no install report", report);
		assertTrue(report, report.contains("imsi=" + IMSI) && report.contains("channel=official"));
	}

	@Test
	public void debugScreenOpensRightAfterStart() {
		startApp();
		// The user long-clicks "help" in the sliding menu before the first tick of the timed jobs.
		ListView menu = (ListView) main.findViewById(R.id.listView_menu);
		assertTrue(menu.getOnItemLongClickListener().onItemLongClick(menu, null, 2, 2));
		shadowOf(Looper.getMainLooper()).idle();
		main.getSupportFragmentManager().executePendingTransactions();

		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof DebugFragment);
		String text = ((TextView) main.findViewById(R.id.textView_debug)).getText().toString();
		assertTrue(text, text.contains("imsi=" + IMSI));
		assertTrue(text, text.contains("TimerExec Info"));
	}

	@Test
	public void alarmTicksRunEveryTimedJobThroughToTheServer() throws Exception {
		startApp();
		// a difference a province checker found, for the diff upload of the night job
		TaskRecord diff = new TaskRecord();
		diff.setType(1);
		diff.setImsi(IMSI);
		diff.setUpdateTime(new Date());
		service.dataStore.saveDiffRecord(diff);
		TimeZone zone = TimeZone.getDefault();
		try {
			tick(); // the first tick fetches the timers and sends the start-up uploads
			// The calendar timers of every province: 2 o'clock (the night's uploads) and 10
			// o'clock (report, app run, traffic); the interval timers fire after 3 to 72 ticks.
			at(2 * 60 + 30);
			tick();
			at(10 * 60 + 30);
			tick();
			at(5 * 60 + 30);
			for (int i = 2; i < 72; i++) {
				tick();
			}
		} finally {
			TimeZone.setDefault(zone);
		}
		String[] asked = { "/push/bulletins", "/timer/config", "/update/check", "/tip/net",
				"/biz/recommendRules", "/growth/tasks", "/user/report", "kind=appRun", "kind=net,",
				"kind=dayStat", "kind=charge", "kind=bill", "/user/upload", "/user/score", "kind=diff" };
		for (String part : asked) {
			assertTrue("server was not asked " + part, served(part));
		}
	}

	@Test
	public void newerVersionGivesThePromptTheDownloadAndTheInstall() throws Exception {
		startApp();
		for (int i = 0; i <= 18; i++) {
			tick(); // the update check comes with the 6-hour timer
		}
		Dialog prompt = awaitDialog(null);
		assertNotNull("no update prompt", prompt);
		prompt.findViewById(R.id.button_upgrad_update).performClick();

		// the package from the server's base URL, written where the download keeps it
		AlertDialog install = (AlertDialog) awaitDialog(prompt);
		assertNotNull("no install prompt", install);
		assertTrue(s.server.getRequests().contains("/update/ixnovia-2.0.0.apk {}"));
		File apk = new File(Environment.getExternalStorageDirectory(), ".ucdata/ixnovia/ixnovia-2.0.0.apk");
		assertEquals(new File("stubs/server/data/files/update/ixnovia-2.0.0.apk").length(), apk.length());
		// the download's notification shows its progress
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification done = shadowOf(notifications).getNotification(10400);
		View shown = done.contentView.apply(app, null);
		assertEquals(100, ((ProgressBar) shown.findViewById(R.id.progressBar_down_item)).getProgress());
		assertEquals("下载完成点击安装", ((TextView) shown.findViewById(R.id.textView_down_item)).getText().toString());

		install.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent installer = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertEquals(Uri.fromFile(apk), installer.getData());
	}

	@Test
	public void sameVersionGivesNoPrompt() throws Exception {
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 20;
		startApp();
		for (int i = 0; i <= 18; i++) {
			tick();
		}
		assertTrue(served("/update/check"));
		assertNull(awaitDialog(null));
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNull(shadowOf(notifications).getNotification(10400));
	}

	@Test
	public void growthTaskReportedByAScreenGivesItsToast() throws Exception {
		startApp(); // MainActivity reports itself once the service connects: the daily sign-in
		String toast = null;
		for (int i = 0; i < 100 && (toast = ShadowToast.getTextOfLatestToast()) == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("签到成功，经验+5", toast);
		String finished = request("/growth/finish");
		assertTrue(finished, finished.contains("className=MainActivity") && finished.contains("imsi=" + IMSI));
	}

	@Test
	public void floatWindowFlipsTheStatsOnTheHomeScreen() throws Exception {
		app.getSharedPreferences(IxnoViaService.PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putBoolean("setting_net_float", true).commit();
		s.startService(new ComponentName(app, MainActivity.class));
		startApp();

		// The user leaves the app for the home screen: the window shows there and flips.
		awaitFloat(false);
		s.onTop(ScreenTestSupport.LAUNCHER);
		ViewFlipper flipper = awaitFloat(true);
		assertTrue(flipper.isFlipping());
		assertEquals(3, flipper.getChildCount());
		assertEquals(R.id.textView_net_stat, flipper.getCurrentView().getId());
		assertEquals("0.0M", ((TextView) flipper.getCurrentView()).getText().toString());
		flipper.showNext();
		assertEquals(R.id.textView_call_stat, flipper.getCurrentView().getId());
	}

	/**
	 * Waits for the float window's watch (each second) to attach or take off the window; the
	 * flipper of the attached window.
	 */
	private ViewFlipper awaitFloat(boolean shown) throws InterruptedException {
		WindowManager windows = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
		ViewFlipper flipper = null;
		for (int i = 0; i < 100; i++) {
			flipper = null;
			for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews()) {
				if (view.findViewById(R.id.viewFlipper_floating) != null) {
					flipper = (ViewFlipper) view.findViewById(R.id.viewFlipper_floating);
				}
			}
			if ((flipper != null) == shown) {
				break;
			}
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(shown, flipper != null);
		return flipper;
	}

	/** The dialog shown after the given one (null: any), waiting a while for the threads. */
	private static Dialog awaitDialog(Dialog after) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Dialog latest = ShadowDialog.getLatestDialog();
			if (latest != null && latest != after && latest.isShowing()) {
				return latest;
			}
			Thread.sleep(50);
		}
		return null;
	}

	/** Sets the clock's zone so that the local time of day is the given minute. */
	private static void at(int minuteOfDay) {
		long utcMinute = System.currentTimeMillis() / 60000L % 1440L;
		long offset = ((minuteOfDay - utcMinute) % 1440L + 1440L) % 1440L;
		TimeZone.setDefault(new SimpleTimeZone((int) (offset * 60000L), "ticks"));
	}

	/**
	 * One tick of the service's 20-minute alarm, as AlarmManager fires it; waits for the timed
	 * jobs it runs. The first tick's 10 s wait is cut short, as an interrupt does.
	 */
	private void tick() throws InterruptedException {
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
			if (alarm.interval == 1200000L) {
				shadowOf(alarms).fireAlarm(alarm);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			for (int wait = 0; wait < 3000 && runsTimedJobs(thread); wait++) {
				StackTraceElement[] stack = thread.getStackTrace();
				if (stack.length > 1 && "sleep".equals(stack[0].getMethodName())
						&& stack[1].getClassName().equals(TimerExecutor.class.getName())) {
					thread.interrupt();
				}
				thread.join(20);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean runsTimedJobs(Thread thread) {
		for (StackTraceElement frame : thread.getStackTrace()) {
			if (frame.getClassName().equals(TimerExecutor.class.getName())) {
				return true;
			}
		}
		return false;
	}

	/** Whether a request that the server took has the part, waiting a while for late threads. */
	private boolean served(String part) throws InterruptedException {
		return request(part) != null;
	}

	/** The first request that the server took with the part, waiting a while; null for none. */
	private String request(String part) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			for (String request : s.server.getRequests()) {
				if (request.contains(part)) {
					return request;
				}
			}
			Thread.sleep(50);
		}
		return null;
	}
}
