package com.ixnovia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrara.ixnovia.comm.IxnoViaService;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The settings screen as the sliding menu opens it: its rows, its switches and what they reach.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingFragmentTest {

	private ScreenTestSupport s;
	private IxnoViaService service;
	private MainActivity main;
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		s = new ScreenTestSupport();
		// The float window shows over the home screen.
		service = s.startService(ScreenTestSupport.LAUNCHER);
		main = s.startMain();
		prefs = main.getSharedPreferences("com.ixrara.ixnovia.SETTING_PREFS_NAME", Context.MODE_PRIVATE);
	}

	@After
	public void tearDown() {
		s.stop();
	}

	/** Opens settings from the sliding menu. */
	private LinearLayout openSettings() {
		ListView menu = (ListView) main.findViewById(R.id.listView_menu);
		main.toggleMenu();
		menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
		ScreenTestSupport.idle();
		return (LinearLayout) main.findViewById(R.id.linearLayout_setting);
	}

	/** Lets the screen apply the stored switch states, which it does 200 ms after building the rows. */
	private static void applyStoredStates() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}

	private static CheckBox switchOf(LinearLayout rows, int row) {
		return (CheckBox) rows.getChildAt(row).findViewById(R.id.checkBox_setting_item_value);
	}

	private int floatWindows() {
		WindowManager manager = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
		return ((ShadowWindowManagerImpl) Shadow.extract(manager)).getViews().size();
	}

	@Test
	public void switchesPersistReachTheServiceAndSurviveReopening() {
		LinearLayout rows = openSettings();
		applyStoredStates();
		assertEquals(9, rows.getChildCount());
		assertEquals("每月流量上限",
				((TextView) rows.getChildAt(5).findViewById(R.id.textView_setting_item_name)).getText().toString());
		assertTrue("notifications are on by default", switchOf(rows, 1).isChecked());

		int windows = floatWindows();
		switchOf(rows, 1).performClick();
		switchOf(rows, 2).performClick();
		ScreenTestSupport.idle();
		assertFalse(prefs.getBoolean("setting_notification", true));
		assertTrue(prefs.getBoolean("setting_net_float", false));
		assertEquals("the float window shows", windows + 1, floatWindows());

		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ScreenTestSupport.idle();
		rows = openSettings();
		// Reopening rewrites none of the stored switches.
		assertFalse(prefs.getBoolean("setting_notification", true));
		assertTrue(prefs.getBoolean("setting_net_float", false));
		applyStoredStates();
		assertFalse(switchOf(rows, 1).isChecked());
		assertTrue(switchOf(rows, 2).isChecked());
		assertFalse(switchOf(rows, 3).isChecked());
		assertFalse(prefs.getBoolean("setting_notification", true));
		assertTrue(prefs.getBoolean("setting_net_float", false));
		assertFalse(prefs.getBoolean("setting_net_warning", false));

		switchOf(rows, 2).performClick();
		ScreenTestSupport.idle();
		assertEquals("the float window is gone", windows, floatWindows());
	}

	@Test
	public void aMonthDataLimitIsAskedOnlyWhileTheWarningIsOn() {
		LinearLayout rows = openSettings();
		applyStoredStates();
		rows.getChildAt(5).performClick();
		assertNull("no dialog while the warning is off", ShadowAlertDialog.getLatestAlertDialog());

		switchOf(rows, 3).performClick();
		rows.getChildAt(5).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("3072");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ScreenTestSupport.idle();
		assertEquals(3072, prefs.getInt("setting_net_warning_month", 0));
		assertEquals("3072M", ((TextView) rows.getChildAt(5).findViewById(R.id.textView_setting_item_value)).getText().toString());
	}
}
