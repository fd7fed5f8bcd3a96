package com.ixnovia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.database.MatrixCursor;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;

import ixnovia.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The main frame as a user walks it: the bottom tabs, the sliding menu's entries, and Back.
 */
@RunWith(RobolectricTestRunner.class)
public class MainFrameTest {

	private StandInServer server;
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		server = MainFrameSupport.startServer();
		MainFrameSupport.prepareService();
		main = MainFrameSupport.startMain(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
	}

	@After
	public void tearDown() {
		MainFrameSupport.stopServer(server);
	}

	private Fragment current() {
		return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	private void back() {
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		MainFrameSupport.idle();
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
			MainFrameSupport.idle();
			assertTrue(screens[i].getSimpleName(), screens[i].isInstance(current()));
			back();
			assertTrue(current() instanceof HomeFragment);
		}
		int[] entries = { R.id.linearLayout_menu_growth_zone, R.id.linearLayout_menu_tariff_cloud };
		Class<?>[] entryScreens = { GrowthZoneFragment.class, TariffCloudFragment.class };
		for (int i = 0; i < entries.length; i++) {
			main.toggleMenu();
			main.findViewById(entries[i]).performClick();
			MainFrameSupport.idle();
			assertTrue(entryScreens[i].getSimpleName(), entryScreens[i].isInstance(current()));
			back();
			assertTrue(current() instanceof HomeFragment);
		}
	}

	@Test
	public void tabsOpenTheirScreens() throws Exception {
		main.findViewById(R.id.radioButton_main_discover).performClick();
		MainFrameSupport.idle();
		assertTrue(current() instanceof DiscoverFragment);
		main.findViewById(R.id.radioButton_main_shop).performClick();
		MainFrameSupport.idle();
		assertTrue(current() instanceof WebViewFragment);
		main.findViewById(R.id.radioButton_main_home).performClick();
		MainFrameSupport.idle();
		assertTrue(current() instanceof HomeFragment);
		main.findViewById(R.id.radioButton_main_push).performClick();
		MainFrameSupport.idle();
		assertTrue(main.pushDialog.isShowing());
		main.pushMenuView.findViewById(R.id.linearLayout_push_growth_zone).performClick();
		MainFrameSupport.idle();
		assertTrue(current() instanceof GrowthZoneFragment);
		main.findViewById(R.id.radioButton_main_push).performClick();
		main.pushMenuView.findViewById(R.id.linearLayout_push_tariff_cloud).performClick();
		MainFrameSupport.idle();
		assertTrue(current() instanceof TariffCloudFragment);
		back();
		assertTrue(current() instanceof GrowthZoneFragment);
		back();
		assertTrue(current() instanceof HomeFragment);
	}

	@Test
	public void theMenusSmsShareOffersTheShareTextAndRefusesABadNumber() throws Exception {
		ListView menu = (ListView) main.findViewById(R.id.listView_menu);
		main.toggleMenu();
		menu.performItemClick(menu.getAdapter().getView(1, null, menu), 1, 1);
		GridView targets = (GridView) main.shareDialog.findViewById(R.id.gridView_share_dialog);
		targets.performItemClick(targets.getAdapter().getView(3, null, targets), 3, 3);
		MainFrameSupport.idle();
		assertTrue(current() instanceof ShareFragment);
		String text = ((EditText) main.findViewById(R.id.editText_share_content)).getText().toString();
		assertTrue(text, text.contains("from=sms_share"));

		((EditText) main.findViewById(R.id.editText_share_friends)).setText("13800000001,1380000");
		main.findViewById(R.id.button_share_submit).performClick();
		assertEquals("号码:1380000 不是有效的手机号码!",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams());

		// A friend picked from the recent calls comes back to the share screen as a chip.
		MatrixCursor calls = new MatrixCursor(new String[] { CallLog.Calls.DURATION, CallLog.Calls.TYPE,
				CallLog.Calls.DATE, CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME });
		calls.addRow(new Object[] { 60, CallLog.Calls.OUTGOING_TYPE, 1L, "+8613900000002", "张三" });
		MainFrameSupport.providePhoneData(CallLog.AUTHORITY, calls);
		MainFrameSupport.providePhoneData(ContactsContract.AUTHORITY, new MatrixCursor(new String[] {
				ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER }));
		main.findViewById(R.id.imageView_share_friends).performClick();
		MainFrameSupport.idle();
		ShareFriends2Fragment friends = (ShareFriends2Fragment) current();
		MainFrameSupport.idleUntil(() -> friends.allLoaded);
		ListView list = (ListView) main.findViewById(R.id.listView_share_friends_list);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("13900000002", ((TextView) row.findViewById(R.id.textView_share_friends_itme_mobiles)).getText().toString());
		((CheckBox) row.findViewById(R.id.checkBox_share_friends_itme_checked)).setChecked(true);
		main.findViewById(R.id.button_share_submit).performClick();
		MainFrameSupport.idle();
		ShareFragment share = (ShareFragment) current();
		assertEquals("张三", ((EditText) main.findViewById(R.id.editText_share_friends)).getText().toString());
		assertEquals("[13900000002]", share.mobiles.toString());
	}

	@Test
	public void thePlayEntryLeadsFromACategoryToAnArticle() throws Exception {
		ListView menu = (ListView) main.findViewById(R.id.listView_menu);
		main.toggleMenu();
		menu.performItemClick(menu.getAdapter().getView(4, null, menu), 4, 4);
		MainFrameSupport.idle();
		GridView categories = (GridView) main.findViewById(R.id.play_content_category_grid);
		MainFrameSupport.idleUntil(() -> categories.getAdapter().getCount() > 0);
		View category = categories.getAdapter().getView(0, null, categories);
		assertEquals("省钱攻略", ((TextView) category.findViewById(R.id.play_category_item_title)).getText().toString());
		categories.performItemClick(category, 0, 0);
		MainFrameSupport.idle();

		assertTrue(current() instanceof PlayDetailListFragment);
		ListView articles = (ListView) main.findViewById(R.id.play_category_lsit);
		MainFrameSupport.idleUntil(() -> articles.getAdapter() != null && articles.getAdapter().getCount() > 0);
		View article = articles.getAdapter().getView(0, null, articles);
		String title = ((TextView) article.findViewById(R.id.play_category_lsit_item_title)).getText().toString();
		assertTrue(title.length() > 0);
		articles.performItemClick(article, 0, 0);
		MainFrameSupport.idle();

		assertTrue(current() instanceof PlayDetailFragment);
		back();
		assertTrue(current() instanceof PlayDetailListFragment);
		back();
		assertTrue(current() instanceof PlayCategoryFragment);
		back();
		assertTrue(current() instanceof HomeFragment);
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
	public void theDiscoverTabListsItemsThatOpenTheirPage() throws Exception {
		main.findViewById(R.id.radioButton_main_discover).performClick();
		MainFrameSupport.idle();
		LinearLayout items = (LinearLayout) main.findViewById(R.id.discover_list);
		MainFrameSupport.idleUntil(() -> items.getChildCount() > 0
				&& items.getChildAt(0).findViewById(R.id.discover_title) != null);
		TextView title = (TextView) items.getChildAt(0).findViewById(R.id.discover_title);
		assertTrue(title.getText().length() > 0);
		title.performClick();
		MainFrameSupport.idle();
		assertTrue(current() instanceof DiscoverViewFragment);
		back();
		assertTrue(current() instanceof DiscoverFragment);
	}
}
