package com.ixnovia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The region screen reached from the settings: its province, city, operator and brand dialogs,
 * what it saves, and the service taking the new province.
 */
@RunWith(RobolectricTestRunner.class)
public class ChooseRegionTest {

	private ScreenTestSupport s;
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		s = new ScreenTestSupport();
		prefs = s.app.getSharedPreferences("com.ixrara.ixnovia.SETTING_PREFS_NAME", Context.MODE_PRIVATE);
		s.startMain();
		s.settle();
		// Menu, settings, the region row.
		ListView menu = (ListView) s.main.findViewById(R.id.listView_menu);
		menu.performItemClick(null, 0, 0);
		s.settle();
		assertTrue(s.current() instanceof SettingFragment);
		s.click(s.current().getView().findViewById(R.id.button_setting_item_open));
		assertTrue(s.current() instanceof ChooseFragment);
	}

	@After
	public void tearDown() {
		s.stop();
	}

	/** Opens the dialog from the screen's text view and taps the row with that name. */
	private void choose(int textId, String name) {
		s.click(s.current().getView().findViewById(textId));
		Dialog dialog = ScreenTestSupport.latestDialog();
		assertTrue(dialog.isShowing());
		ListView list = (ListView) dialog.findViewById(R.id.listView_choose_dialog);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (name.equals(((TextView) row.findViewById(R.id.textView_choose_dialog_item_name)).getText().toString())) {
				list.performItemClick(row, list.getFirstVisiblePosition() + i, 0);
				s.settle();
				assertFalse(dialog.isShowing());
				assertEquals(name, ((TextView) s.current().getView().findViewById(textId)).getText().toString());
				return;
			}
		}
		throw new AssertionError(name + " not offered");
	}

	@Test
	public void theChoiceIsSavedAndTheServiceTakesTheProvince() {
		choose(R.id.textView_choose_province, "湖南");
		// The province dialog ticks the chosen row when it shows again.
		s.click(s.current().getView().findViewById(R.id.textView_choose_province));
		ListView provinces = (ListView) ScreenTestSupport.latestDialog().findViewById(R.id.listView_choose_dialog);
		provinces.measure(0, 0);
		provinces.layout(0, 0, 480, 4000);
		for (int i = 0; i < provinces.getChildCount(); i++) {
			ViewGroup row = (ViewGroup) provinces.getChildAt(i);
			String name = ((TextView) row.findViewById(R.id.textView_choose_dialog_item_name)).getText().toString();
			assertEquals(name, "湖南".equals(name), ((CheckBox) row.findViewById(R.id.checkBox_choose_dialog_item)).isChecked());
		}
		ScreenTestSupport.latestDialog().dismiss();
		choose(R.id.textView_choose_city, "长沙");
		choose(R.id.textView_choose_oper, "中国移动");
		choose(R.id.textView_choose_brand, "动感地带");

		s.click(s.current().getView().findViewById(R.id.button_choose_submit));
		String imsi = ScreenTestSupport.IMSI;
		assertEquals("hun", prefs.getString("setting_province_code_" + imsi, null));
		assertEquals("湖南", prefs.getString("setting_province_name_" + imsi, null));
		assertEquals("0731", prefs.getString("setting_city_code_" + imsi, null));
		assertEquals(731, prefs.getInt("setting_city_id_" + imsi, 0));
		assertEquals("动感地带", prefs.getString("setting_brands_name_" + imsi, null));
		// The service made the checker of the new province for the chosen city.
		assertEquals("湖南", s.service.checkSms.getName());
		assertEquals(Integer.valueOf(731), s.service.checkSms.getCityId());
	}

	@Test
	public void withoutACityNothingIsSaved() {
		choose(R.id.textView_choose_province, "湖南");
		s.click(s.current().getView().findViewById(R.id.button_choose_submit));

		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertEquals("请选择所属省份及城市!", org.robolectric.Shadows.shadowOf(alert).getMessage().toString());
		assertNull(prefs.getString("setting_province_code_" + ScreenTestSupport.IMSI, null));
		assertTrue(s.current() instanceof ChooseFragment);
	}
}
