package com.ixnovia;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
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
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The screens' tests start the app as a user finds it: the stand-in server on a free loopback
 * port, a SIM, the service bound, and MainActivity with its home screen. From there the tests
 * click their way to a screen; settle() lets the screens' worker threads and the posts they make
 * run.
 */
final class CarrierScreenSupport {

	static final String IMSI = "460001234567890";

	final Application app = RuntimeEnvironment.getApplication();
	final StandInServer server;
	final IxnoViaService service;
	MainActivity main;

	CarrierScreenSupport() throws Exception {
		server = StandInServer.start(0, new File("stubs/server/data"));
		System.setProperty(ApiClient.SERVER_PROPERTY, "http://127.0.0.1:" + server.getPort());
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		TelephonyManager manager = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(manager).setSubscriberId(IMSI);
		shadowOf(manager).setSimSerialNumber("89860012345678901234");
		shadowOf(manager).setDeviceId("860000000000001");
		Intent serviceIntent = new Intent(app, IxnoViaService.class);
		service = Robolectric.buildService(IxnoViaService.class, serviceIntent).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, IxnoViaService.class),
				service.onBind(serviceIntent));
	}

	/** Starts MainActivity as the splash does and lets its home screen load. */
	MainActivity startMain() {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle();
		return main;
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
		RecordingChecker checker = new RecordingChecker(service, provinceCode);
		service.checkSms = checker;
		return checker;
	}

	/** The dialog shown last, or null. */
	static android.app.Dialog latestDialog() {
		return org.robolectric.shadows.ShadowDialog.getLatestDialog();
	}

	void stop() {
		System.clearProperty(ApiClient.SERVER_PROPERTY);
		server.stop();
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

	/** The screen in the fragment container. */
	Fragment current() {
		return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	/** Clicks the view and lets what it starts run. */
	void click(View view) {
		view.performClick();
		settle();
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
}
