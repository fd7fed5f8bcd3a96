package com.ixnovia;

import static org.junit.Assert.assertTrue;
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
import com.ixrara.ixnovia.widget.ApiClient;

import ixnovia.standin.StandInServer;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The screens' tests: the stand-in server on a free loopback port, the SIM of the stand-in's user,
 * MainActivity with its bound service, and waiting while the screens' threads fetch and post.
 */
final class ScreenTestSupport {

	static final String IMSI = "460001234567890";

	final StandInServer server;
	final Application app;
	MainActivity main;

	ScreenTestSupport() throws Exception {
		server = StandInServer.start(0, new File("stubs/server/data"));
		System.setProperty(ApiClient.SERVER_PROPERTY, "http://127.0.0.1:" + server.getPort());
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS,
				Manifest.permission.SEND_SMS);
		TelephonyManager manager = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(manager).setSubscriberId(IMSI);
		Intent serviceIntent = new Intent(app, IxnoViaService.class);
		IxnoViaService service = Robolectric.buildService(IxnoViaService.class, serviceIntent).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, IxnoViaService.class),
				service.onBind(serviceIntent));
	}

	/** MainActivity as the splash starts it, with the home screen shown. */
	MainActivity startMain() {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		return main;
	}

	void stop() {
		System.clearProperty(ApiClient.SERVER_PROPERTY);
		server.stop();
	}

	/** The screen in sight. */
	Fragment current() {
		return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	/** Runs what is posted to the main thread now. */
	static void idle() {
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

	/** The first visible TextView under root whose text contains the given text, or null. */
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
}
