package com.ixrara.ixnovia.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixrara.ixnovia.model.SyncState;
import com.ixrara.ixnovia.widget.ApiClient;

import ixnovia.standin.StandInServer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The server's timer config, fetched from the stand-in server, becomes the timed jobs of
 * TimerExecutor: interval tasks and calendar tasks of the SIM's province.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = IxnoViaApplication.class)
public class SyncManagerTimerTest {
	private static final String IMSI = "460001234567890";

	private StandInServer server;

	@Before
	public void startServer() throws Exception {
		server = StandInServer.start(0, new File("stubs/server/data"));
		System.setProperty(ApiClient.SERVER_PROPERTY, "http://127.0.0.1:" + server.getPort());
	}

	@After
	public void stopServer() {
		System.clearProperty(ApiClient.SERVER_PROPERTY);
		server.stop();
	}

	@Test
	public void fetchedConfigBecomesTheProvincesIntervalAndCalendarTasks() {
		IxnoViaApplication app = (IxnoViaApplication) RuntimeEnvironment.getApplication();
		SharedPreferences prefs = app.getSharedPreferences(IxnoViaService.PREFS_NAME,
				Context.MODE_PRIVATE);
		SyncManager sync = app.getSyncManager();

		assertTrue(sync.fetchTimerConfig(prefs, IMSI, "hun"));
		List intervalTasks = new ArrayList();
		List calendarTasks = new ArrayList();
		sync.parseTimerTasks(prefs.getString("setting_timer_exec_" + IMSI, null), "hun",
				intervalTasks, calendarTasks);

		assertEquals(4, intervalTasks.size());
		SyncState first = (SyncState) intervalTasks.get(0);
		assertEquals(Arrays.asList(0, 1000), new ArrayList(first.getTypes()));
		assertEquals(3600000L, first.getInterval());
		assertTrue(first.isActive());

		assertEquals(4, calendarTasks.size());
		SyncState daily = (SyncState) calendarTasks.get(0);
		assertNull(daily.getDays());
		assertEquals(Arrays.asList(10), new ArrayList(daily.getHours()));
		SyncState province = (SyncState) calendarTasks.get(3);
		assertEquals(Arrays.asList(10, 13, 14), new ArrayList(province.getTypes()));
		assertTrue(province.getDays().contains(32));
		assertTrue(province.getHours().contains(20));
	}
}
