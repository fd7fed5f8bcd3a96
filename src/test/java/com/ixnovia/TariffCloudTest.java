package com.ixnovia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The tariff cloud: opened from the sliding menu and the push menu, its advice after the checker's
 * optimization, and the optimise screen that "more" opens.
 */
@RunWith(RobolectricTestRunner.class)
public class TariffCloudTest {

	private ScreenTestSupport s;

	@Before
	public void setUp() throws Exception {
		s = new ScreenTestSupport();
	}

	@After
	public void tearDown() {
		s.stop();
	}

	@Test
	public void cloudShowsTheAdviceOfTheSyncAndMoreListsIt() {
		s.startMain();
		s.settle();
		s.click(s.main.findViewById(R.id.linearLayout_menu_tariff_cloud));
		assertTrue(s.current() instanceof TariffCloudFragment);

		s.optimizeAsChecker("彩铃 流量超出 通话多");
		View cloud = s.current().getView();
		assertEquals("3", ((TextView) cloud.findViewById(R.id.optimize_num)).getText().toString());
		assertEquals("可优化 3 项", ((TextView) cloud.findViewById(R.id.optimize_title)).getText().toString());

		s.click(cloud.findViewById(R.id.more_optimize));
		assertTrue(s.current() instanceof TariffOptimizeFragment);
		ListView list = (ListView) s.current().getView().findViewById(R.id.tariff_optimize_list);
		assertEquals(3, list.getAdapter().getCount());
		String shown = ScreenTestSupport.texts(s.current().getView()).toString();
		assertTrue(shown, shown.contains("开通流量包10元"));
		assertTrue(shown, shown.contains("更换资费：动感地带28元套餐"));
	}

	@Test
	public void pushEntryOpensTheCloudAndClearsTheRedPoints() {
		// Advice is waiting and the user wants to be reminded: the start shows the count.
		s.startService().checkSms.apiClient.submitOptimize(ScreenTestSupport.IMSI, "流量超出", 1);
		s.app.getSharedPreferences("com.ixrara.ixnovia.SETTING_PREFS_NAME", Context.MODE_PRIVATE).edit()
				.putBoolean("setting_opt_is_remind_point", true).commit();
		s.startMain();
		s.settle();
		TextView pushPoint = (TextView) s.main.pushMenuView.findViewById(R.id.textView_red_point);
		assertEquals(View.VISIBLE, pushPoint.getVisibility());
		assertEquals("1", pushPoint.getText().toString());
		assertEquals("有1优化项，立即优化省话费",
				((TextView) s.main.findViewById(R.id.textView_menu_opt_msg)).getText().toString());

		s.click(s.main.pushMenuView.findViewById(R.id.linearLayout_push_tariff_cloud));
		assertTrue(s.current() instanceof TariffCloudFragment);
		assertEquals(View.GONE, pushPoint.getVisibility());
		assertEquals(View.GONE, s.main.findViewById(R.id.textView_red_point).getVisibility());
		assertFalse(s.app.getSharedPreferences("com.ixrara.ixnovia.SETTING_PREFS_NAME", Context.MODE_PRIVATE)
				.getBoolean("setting_opt_is_remind_point", true));
	}
}
