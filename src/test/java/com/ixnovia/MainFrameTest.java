package com.ixnovia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The main frame as a user walks it: the bottom tabs, the sliding menu's entries, and Back.
 */
@RunWith(RobolectricTestRunner.class)
public class MainFrameTest {

	private ScreenTestSupport s;
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		s = new ScreenTestSupport();
		s.startService(new ComponentName(s.app, MainActivity.class));
		main = s.startMain();
	}

	@After
	public void tearDown() {
		s.stop();
	}

	private void back() {
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ScreenTestSupport.idle();
	}

	@Test
	public void menuEntriesOpenTheirScreensAndBackReturnsHome() throws Exception {
		Class<?>[] screens = { SettingFragment.class, null, HelpFragment.class, FeedBackFragment.class,
				PlayCategoryFragment.class };
		ListView menu = (ListView) main.findViewById(R.id.listView_menu);
		for (int i = 0; i < screens.length; i++) {
			if (screens[i] == null) {
				continue;
			}
			main.toggleMenu();
			menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
			ScreenTestSupport.idle();
			assertTrue(screens[i].getSimpleName(), screens[i].isInstance(s.current()));
			back();
			assertTrue(s.current() instanceof HomeFragment);
		}
		main.toggleMenu();
		menu.performItemClick(menu.getAdapter().getView(1, null, menu), 1, 1);
		assertTrue("the share targets", main.shareDialog.isShowing());
		main.shareDialog.dismiss();
		int[] entries = { R.id.linearLayout_menu_growth_zone, R.id.linearLayout_menu_tariff_cloud,
				R.id.button_menu_optimize };
		Class<?>[] entryScreens = { GrowthZoneFragment.class, TariffCloudFragment.class, TariffCloudFragment.class };
		for (int i = 0; i < entries.length; i++) {
			main.toggleMenu();
			main.findViewById(entries[i]).performClick();
			ScreenTestSupport.idle();
			assertTrue(entryScreens[i].getSimpleName(), entryScreens[i].isInstance(s.current()));
			back();
			assertTrue(s.current() instanceof HomeFragment);
		}
	}

	@Test
	public void settingsChosenTwiceFromTheMenuStaysShown() {
		ListView menu = (ListView) main.findViewById(R.id.listView_menu);
		for (int i = 0; i < 2; i++) {
			main.toggleMenu();
			menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
			ScreenTestSupport.idle();
		}
		assertTrue(s.current() instanceof SettingFragment);
		assertTrue(main.findViewById(R.id.linearLayout_setting).isShown());
	}

	@Test
	public void tabsOpenTheirScreens() throws Exception {
		main.findViewById(R.id.radioButton_main_discover).performClick();
		ScreenTestSupport.idle();
		assertTrue(s.current() instanceof DiscoverFragment);
		main.findViewById(R.id.radioButton_main_shop).performClick();
		ScreenTestSupport.idle();
		assertTrue(s.current() instanceof WebViewFragment);
		main.findViewById(R.id.radioButton_main_home).performClick();
		ScreenTestSupport.idle();
		assertTrue(s.current() instanceof HomeFragment);
		main.findViewById(R.id.radioButton_main_push).performClick();
		ScreenTestSupport.idle();
		assertTrue(main.pushDialog.isShowing());
		main.pushMenuView.findViewById(R.id.linearLayout_push_growth_zone).performClick();
		ScreenTestSupport.idle();
		assertTrue(s.current() instanceof GrowthZoneFragment);
		main.findViewById(R.id.radioButton_main_push).performClick();
		main.pushMenuView.findViewById(R.id.linearLayout_push_tariff_cloud).performClick();
		ScreenTestSupport.idle();
		assertTrue(s.current() instanceof TariffCloudFragment);
		back();
		assertTrue(s.current() instanceof GrowthZoneFragment);
		back();
		assertTrue(s.current() instanceof HomeFragment);
	}

	@Test
	public void thePlayEntryLeadsFromACategoryToAnArticle() throws Exception {
		ListView menu = (ListView) main.findViewById(R.id.listView_menu);
		main.toggleMenu();
		menu.performItemClick(menu.getAdapter().getView(4, null, menu), 4, 4);
		ScreenTestSupport.idle();
		GridView categories = (GridView) main.findViewById(R.id.play_content_category_grid);
		ScreenTestSupport.waitFor("categories", () -> categories.getAdapter().getCount() > 0);
		// The third category comes without a photo.
		assertEquals(3, categories.getAdapter().getCount());
		View category = categories.getAdapter().getView(0, null, categories);
		assertEquals("省钱攻略", ((TextView) category.findViewById(R.id.play_category_item_title)).getText().toString());
		categories.performItemClick(category, 0, 0);
		ScreenTestSupport.idle();

		assertTrue(s.current() instanceof PlayDetailListFragment);
		ListView articles = (ListView) main.findViewById(R.id.play_category_lsit);
		ScreenTestSupport.waitFor("articles", () -> articles.getAdapter() != null && articles.getAdapter().getCount() > 0);
		View article = articles.getAdapter().getView(0, null, articles);
		String title = ((TextView) article.findViewById(R.id.play_category_lsit_item_title)).getText().toString();
		assertTrue(title.length() > 0);
		articles.performItemClick(article, 0, 0);
		ScreenTestSupport.idle();

		assertTrue(s.current() instanceof PlayDetailFragment);
		back();
		assertTrue(s.current() instanceof PlayDetailListFragment);
		back();
		assertTrue(s.current() instanceof PlayCategoryFragment);
		back();
		assertTrue(s.current() instanceof HomeFragment);
	}

	@Test
	public void backOnHomeWarnsFirstAndLeavesOnTheSecondPress() {
		back();
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		back();
		assertTrue(main.isFinishing());
	}


	@Test
	public void syncWithoutANetworkSaysSo() {
		ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		ListView menu = (ListView) main.findViewById(R.id.listView_menu);
		main.toggleMenu();
		menu.performItemClick(menu.getAdapter().getView(5, null, menu), 5, 5);
		ScreenTestSupport.idle();
		TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textView_sms_submit_dialog_content);
		assertEquals(main.getString(R.string.nonet_tip), message.getText().toString());
	}
}
