package com.ixnovia;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.ixrara.ixnovia.comm.IxnoViaService;
import com.ixrara.ixnovia.widget.ApiClient;

import ixnovia.standin.StandInServer;

import java.io.File;
import java.util.Arrays;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * What the screen tests share: the stand-in server on a free loopback port, a SIM, the service
 * that MainActivity binds, and MainActivity started as the splash starts it.
 */
final class MainFrameSupport {

	static final String IMSI = "460001234567890";
	static final ComponentName LAUNCHER = new ComponentName("com.android.launcher", "com.android.launcher.Launcher");

	private MainFrameSupport() {
	}

	/** Starts the stand-in server and points the app at it. */
	static StandInServer startServer() throws Exception {
		StandInServer server = StandInServer.start(0, new File("stubs/server/data"));
		System.setProperty(ApiClient.SERVER_PROPERTY, "http://127.0.0.1:" + server.getPort());
		return server;
	}

	static void stopServer(StandInServer server) {
		System.clearProperty(ApiClient.SERVER_PROPERTY);
		server.stop();
	}

	/** Grants what installing grants, puts in a SIM and makes bindService reach the real service. */
	static IxnoViaService prepareService() {
		return prepareService(new ComponentName(RuntimeEnvironment.getApplication(), MainActivity.class));
	}

	/** As prepareService(), with the given activity on top of the running tasks. */
	static IxnoViaService prepareService(ComponentName top) {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		TelephonyManager manager = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(manager).setSubscriberId(IMSI);
		shadowOf(manager).setDeviceId("860000000000001");
		// As on a device: a launcher, and a task on top.
		IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
		home.addCategory(Intent.CATEGORY_HOME);
		home.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(LAUNCHER, home);
		setTopActivity(top);
		Intent intent = new Intent(app, IxnoViaService.class);
		IxnoViaService service = Robolectric.buildService(IxnoViaService.class, intent).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, IxnoViaService.class),
				service.onBind(intent));
		return service;
	}

	/** What the running tasks show on top: the app's activity, or LAUNCHER when the user went home. */
	static void setTopActivity(ComponentName top) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = top;
		Application app = RuntimeEnvironment.getApplication();
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(task));
	}

	/** Starts MainActivity with the intent's extras and lets its posted work run. */
	static MainActivity startMain(Intent intent) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		idle();
		return main;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for a worker thread's result to be posted to the main thread, and runs it. */
	static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			idle();
		}
	}
}
