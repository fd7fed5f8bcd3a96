package com.ixnovia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ixrara.ixnovia.bill.CheckerTestSupport;
import com.ixrara.ixnovia.comm.IxnoViaService;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * InfoActivity as a tap on the service's float window opens it over the home screen.
 */
@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {

	private ScreenTestSupport s;
	private IxnoViaService service;
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		s = new ScreenTestSupport();
		prefs = s.app.getSharedPreferences("com.ixrara.ixnovia.SETTING_PREFS_NAME", Context.MODE_PRIVATE);
		// The user turned the float window on before, and is on the home screen.
		prefs.edit().putBoolean("setting_net_float", true).commit();
		service = s.startService(ScreenTestSupport.LAUNCHER);
		ScreenTestSupport.idle();
	}

	@After
	public void tearDown() {
		s.stop();
	}

	private List<View> windows() {
		WindowManager manager = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
		return ((ShadowWindowManagerImpl) Shadow.extract(manager)).getViews();
	}

	@Test
	public void theFloatSwitchHidesTheServicesFloatWindow() {
		assertEquals("the float window shows", 1, windows().size());
		View floatView = windows().get(0);
		long now = SystemClock.uptimeMillis();
		floatView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		floatView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("a tap opens nothing", opened);
		assertEquals(InfoActivity.class.getName(), opened.getComponent().getClassName());

		InfoActivity info = Robolectric.buildActivity(InfoActivity.class, opened).setup().get();
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.imageView_info_setting).performClick();
		CheckBox floatSwitch = (CheckBox) dialog.findViewById(R.id.checkBox_info_enable_float);
		assertTrue(floatSwitch.isChecked());
		int shown = windows().size();
		floatSwitch.performClick();
		ScreenTestSupport.idle();

		assertFalse(prefs.getBoolean("setting_net_float", true));
		assertEquals("the float window is gone", shown - 1, windows().size());
		assertFalse(windows().contains(floatView));
		info.finish();
	}

	@Test
	public void aFigureOpensItsScreenInTheApp() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), InfoActivity.class);
		InfoActivity info = Robolectric.buildActivity(InfoActivity.class, intent).setup().get();
		ShadowDialog.getLatestDialog().findViewById(R.id.textView_info_call).performClick();

		Intent opened = shadowOf(info).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("the call screen", 3, opened.getIntExtra("startIndex", -1));
		assertTrue(info.isFinishing());
	}

	@Test
	public void theCarriersBalanceReplyShowsInTheBalanceLine() {
		// The user chose Fujian and has used the app before going home.
		prefs.edit().putString("setting_province_code_" + ScreenTestSupport.IMSI, "fj").commit();
		service.reloadCheckSms(false);
		s.startMain();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), InfoActivity.class);
		Robolectric.buildActivity(InfoActivity.class, intent).setup();
		TextView balance = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textView_info_balance);

		CheckerTestSupport.receiveSms("10086", "尊敬的客户，本月截至当前的实时话费总额为56.80元，"
				+ "费用明细为：套餐费38.00元，流量费18.80元。当前账户总余额为100.00元，其中本月通用余额为100.00元。");

		assertEquals("当前已用56.8元,话费余额100.0元", balance.getText().toString());
	}
}
