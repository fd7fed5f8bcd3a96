package com.ixnovia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrara.ixnovia.comm.IxnoViaService;
import com.ixrara.ixnovia.data.BaseSmsChecker;
import com.ixrara.ixnovia.data.SyncListener;
import com.ixrara.ixnovia.model.ContactInfo;
import com.ixrara.ixnovia.widget.ApiClient;

import ixnovia.standin.StandInServer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The screen tests start the app as a user finds it: the stand-in server on a free loopback port,
 * the permissions and the SIM, IxnoViaService as MainActivity binds it, and MainActivity as the
 * splash starts it. From there the tests tap their way to a screen; settle() and waitFor() let the
 * screens' worker threads and the posts they make run.
 */
public final class ScreenTestSupport {

	public static final String IMSI = "460001234567890";
	/** The phone's home screen, over which the float window shows. */
	public static final ComponentName LAUNCHER = new ComponentName("com.android.launcher", "com.android.launcher.Launcher");

	public final StandInServer server;
	public final Application app;
	public IxnoViaService service;
	public MainActivity main;
	private ServiceController<IxnoViaService> controller;

	/** Starts the stand-in server, points the app at it, grants what the app asks and puts in a SIM. */
	public ScreenTestSupport() throws Exception {
		server = StandInServer.start(0, new File("stubs/server/data"));
		System.setProperty(ApiClient.SERVER_PROPERTY, "http://127.0.0.1:" + server.getPort());
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS,
				Manifest.permission.SEND_SMS);
		TelephonyManager manager = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(manager).setSubscriberId(IMSI);
		shadowOf(manager).setSimSerialNumber("89860012345678901234");
		shadowOf(manager).setDeviceId("860000000000001");
	}

	public void stop() {
		System.clearProperty(ApiClient.SERVER_PROPERTY);
		server.stop();
		awaitWorkers();
	}

	/**
	 * Waits a little for the app's worker threads that are still at work (a server call, a load),
	 * so that none of them posts into the next test's main looper.
	 */
	private static void awaitWorkers() {
		long end = System.currentTimeMillis() + 3000;
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			String name = t.getClass().getName();
			if (t.getState() == Thread.State.RUNNABLE && (name.startsWith("com.ixnovia.") || name.startsWith("com.ixrara."))) {
				try {
					t.join(Math.max(1, end - System.currentTimeMillis()));
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}
	}

	/** Creates the service (once) and makes bindService reach it. */
	public IxnoViaService startService() {
		if (service == null) {
			Intent intent = new Intent(app, IxnoViaService.class);
			controller = Robolectric.buildService(IxnoViaService.class, intent).create();
			service = controller.get();
			shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, IxnoViaService.class),
					service.onBind(intent));
		}
		return service;
	}

	/** As startService(), with a launcher as on a device and the given activity on top of the running tasks. */
	public IxnoViaService startService(ComponentName top) {
		IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
		home.addCategory(Intent.CATEGORY_HOME);
		home.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(LAUNCHER, home);
		onTop(top);
		return startService();
	}

	/** What the running tasks show on top: the app's activity, or LAUNCHER when the user went home. */
	public void onTop(ComponentName top) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = top;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(task));
	}

	/** Gives the service the start command of MainActivity's startService. */
	public void startCommand() {
		controller.startCommand(0, 1);
	}

	/** MainActivity as the splash starts it, with its service bound. */
	public MainActivity startMain() {
		return startMain(null);
	}

	/** Starts MainActivity with the intent's extras, its service bound, and runs what it posts. */
	public MainActivity startMain(Intent intent) {
		startService();
		main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		idle();
		return main;
	}

	/** The screen in the fragment container. */
	Fragment current() {
		return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	/** Clicks the view, lets what it starts run, and gives the screen then shown. */
	Fragment click(View view) {
		view.performClick();
		settle();
		return current();
	}

	/** Taps a view of the current screen and waits for the next one. */
	Fragment tap(int id) {
		return click(current().getView().findViewById(id));
	}

	/** Opens a row of the list and waits for the next screen. */
	Fragment open(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		settle();
		return current();
	}

	/** Runs the main looper while worker threads finish their loads (about 1.5 s). */
	void settle() {
		for (int i = 0; i < 15; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	/** Runs what is posted to the main thread now and in the next 50 ms. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	/** Lets the screens' threads run and their posts land until the condition holds (10 s at most). */
	static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(50);
		}
		assertTrue("timed out waiting for " + what, condition.getAsBoolean());
	}

	/** The first TextView under root whose text contains the given text, or null. */
	static TextView findText(View root, String text) {
		if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) {
			return (TextView) root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				TextView found = findText(((ViewGroup) root).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The texts of the visible text views under the view, in layout order. */
	static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		collect(view, out);
		return out;
	}

	private static void collect(View view, List<String> out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			out.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	/** The dialog shown last, or null. */
	static Dialog latestDialog() {
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * What a province checker's optimization does once its check is done: submits the status,
	 * fetches the advice, keeps it and tells the sync listeners (OptimizeThread19 and the like).
	 */
	void optimizeAsChecker(String status) {
		BaseSmsChecker checker = service.checkSms;
		checker.apiClient.submitOptimize(IMSI, status, 1);
		checker.applyOptimizeResult(checker.apiClient.fetchOptimizeResult(IMSI));
		for (SyncListener listener : checker.syncListeners) {
			listener.onStart();
		}
		settle();
	}

	/**
	 * Stands where a province checker would: records the openings and cancellations it is asked
	 * for, and holds the businesses in use that it would have read from the carrier's replies.
	 */
	static class RecordingChecker extends BaseSmsChecker {
		final List<String> requests = new ArrayList<String>();
		final List<String> inUse = new ArrayList<String>();
		final String provinceCode;

		RecordingChecker(Context context, String provinceCode) {
			super(context);
			this.provinceCode = provinceCode;
		}

		@Override
		public String getProvinceCode() {
			return provinceCode;
		}

		@Override
		public void subscribeBiz(ContactInfo biz, String number, long timeout) {
			requests.add("open " + biz.getTitle() + " " + number);
		}

		@Override
		public void unsubscribeBiz(String bizName, Integer index, long timeout) {
			requests.add("cancel " + bizName);
		}

		@Override
		public boolean isBizActive(String bizName) {
			return inUse.contains(bizName);
		}
	}

	/**
	 * Saves the province and city as the choose screen does and puts a recording checker of that
	 * province in the service's place of the province checker.
	 */
	RecordingChecker useRecordingChecker(String provinceCode, String cityCode) {
		app.getSharedPreferences("com.ixrara.ixnovia.SETTING_PREFS_NAME", Context.MODE_PRIVATE).edit()
				.putString("setting_province_code_" + IMSI, provinceCode)
				.putString("setting_city_code_" + IMSI, cityCode).commit();
		RecordingChecker checker = new RecordingChecker(startService(), provinceCode);
		service.checkSms = checker;
		return checker;
	}
}
