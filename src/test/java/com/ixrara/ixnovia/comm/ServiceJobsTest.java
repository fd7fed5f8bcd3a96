package com.ixrara.ixnovia.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnovia.DebugFragment;
import com.ixnovia.MainActivity;
import com.ixnovia.R;
import com.ixrara.ixnovia.widget.ApiClient;

import ixnovia.standin.StandInServer;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The background jobs of IxnoViaService, with the service started as the app starts it (by
 * MainActivity) and the stand-in server answering.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest {
	static final String IMSI = "460001234567890";

	private StandInServer server;
	private Application app;
	private IxnoViaService service;
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		server = StandInServer.start(0, new File("stubs/server/data"));
		System.setProperty(ApiClient.SERVER_PROPERTY, "http://127.0.0.1:" + server.getPort());
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		TelephonyManager manager = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(manager).setSubscriberId(IMSI);
		shadowOf(manager).setSimSerialNumber("89860012345678901234");
		shadowOf(manager).setDeviceId("860000000000001");
	}

	@After
	public void tearDown() {
		System.clearProperty(ApiClient.SERVER_PROPERTY);
		server.stop();
	}

	/**
	 * Opens MainActivity as the splash does; the service it starts is created, bound to it and
	 * given its start command.
	 */
	private void startApp() {
		Intent serviceIntent = new Intent(app, IxnoViaService.class);
		ServiceController<IxnoViaService> controller = Robolectric.buildService(IxnoViaService.class, serviceIntent).create();
		service = controller.get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, IxnoViaService.class),
				service.onBind(serviceIntent));
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		controller.startCommand(0, 1);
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
}
