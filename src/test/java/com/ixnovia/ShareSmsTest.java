package com.ixnovia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.internal.bytecode.ShadowConstants;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Share by SMS from the sliding menu: three contacts chosen from the recent calls each get one
 * SMS with the share text.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShareSmsTest.RecordingSmsManager.class)
public class ShareSmsTest {

	/** The phone's SmsManager, keeping every text sent (ShadowSmsManager keeps the last). */
	@Implements(SmsManager.class)
	public static class RecordingSmsManager extends ShadowSmsManager {
		static final List<String> sent = new ArrayList<String>();

		@Override
		@Implementation
		protected void sendTextMessage(String destinationAddress, String scAddress, String text,
				PendingIntent sentIntent, PendingIntent deliveryIntent) {
			sent.add(destinationAddress + " " + text);
			super.sendTextMessage(destinationAddress, scAddress, text, sentIntent, deliveryIntent);
		}
	}

	/** The phone's call log: three named callers. */
	public static class CallLogProvider extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			String[] columns = { CallLog.Calls.DURATION, CallLog.Calls.TYPE, CallLog.Calls.DATE, CallLog.Calls.NUMBER,
					CallLog.Calls.CACHED_NAME };
			Object[][] calls = { { 60, CallLog.Calls.INCOMING_TYPE, 3000L, "13911110001", "李雷" },
					{ 30, CallLog.Calls.OUTGOING_TYPE, 2000L, "+8613911110002", "韩梅梅" },
					{ 90, CallLog.Calls.OUTGOING_TYPE, 1000L, "13911110003", "王芳" } };
			List<String> all = java.util.Arrays.asList(columns);
			String[] shown = projection != null ? projection : columns;
			MatrixCursor rows = new MatrixCursor(shown);
			for (Object[] call : calls) {
				Object[] row = new Object[shown.length];
				for (int i = 0; i < shown.length; i++) {
					int at = all.indexOf(shown[i]);
					row[i] = at >= 0 ? call[at] : null;
				}
				rows.addRow(row);
			}
			return rows;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** The phone's contacts: no one besides the callers. */
	public static class ContactsProvider extends CallLogProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			return new MatrixCursor(new String[] { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
					ContactsContract.CommonDataKinds.Phone.NUMBER });
		}
	}

	private ScreenTestSupport support;

	@Before
	public void setUp() throws Exception {
		RecordingSmsManager.sent.clear();
		// SmsManager's default instance may have got its shadow in an earlier test of this sandbox.
		ReflectionHelpers.setField(SmsManager.getDefault(), ShadowConstants.CLASS_HANDLER_DATA_FIELD_NAME,
				new RecordingSmsManager());
		Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		support = new ScreenTestSupport();
		support.startMain();
	}

	@After
	public void tearDown() {
		support.stop();
	}

	@Test
	public void threeChosenContactsGetOneSmsEach() throws Exception {
		ShareFragment share = openShareScreen();
		String text = share.contentEditText.getText().toString();
		assertTrue(text, text.startsWith(support.main.getString(R.string.share_content)));

		share.rootView.findViewById(R.id.imageView_share_friends).performClick();
		ScreenTestSupport.waitFor("friends", () -> support.current() instanceof ShareFriends2Fragment
				&& ((ShareFriends2Fragment) support.current()).zjLoaded);
		ShareFriends2Fragment friends = (ShareFriends2Fragment) support.current();
		ListView list = (ListView) friends.rootView.findViewById(R.id.listView_share_friends_list);
		ScreenTestSupport.waitFor("recent callers", () -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		ListAdapter rows = list.getAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			View row = rows.getView(i, null, list);
			row.findViewById(R.id.checkBox_share_friends_itme_checked).performClick();
		}
		friends.rootView.findViewById(R.id.button_share_submit).performClick();
		ScreenTestSupport.waitFor("back to share", () -> support.current() instanceof ShareFragment);
		ShareFragment back = (ShareFragment) support.current();
		assertEquals("李雷韩梅梅王芳".length(), ((EditText) back.rootView.findViewById(R.id.editText_share_friends)).length());

		back.rootView.findViewById(R.id.button_share_submit).performClick();
		List<String> sent = new ArrayList<String>(RecordingSmsManager.sent);
		Collections.sort(sent);
		assertEquals(3, sent.size());
		assertEquals("13911110001 " + text, sent.get(0));
		assertEquals("13911110002 " + text, sent.get(1));
		assertEquals("13911110003 " + text, sent.get(2));
	}

	@Test
	public void selectAllChoosesTheSearchResultsAfterTheSearchWasCleared() throws Exception {
		openShareScreen().rootView.findViewById(R.id.imageView_share_friends).performClick();
		ScreenTestSupport.waitFor("friends", () -> support.current() instanceof ShareFriends2Fragment
				&& ((ShareFriends2Fragment) support.current()).zjFriends.size() == 3);
		ShareFriends2Fragment friends = (ShareFriends2Fragment) support.current();

		// Search, clear the search box, search again, then select all.
		for (int round = 0; round < 2; round++) {
			friends.zjSearchEdit.setText("李");
			friends.rootView.findViewById(R.id.imageView_share_friends_search_zj).performClick();
			ScreenTestSupport.waitFor("search result", () -> friends.searchZjFriends.size() == 1);
			if (round == 0) {
				friends.zjSearchEdit.setText("");
			}
		}
		TextView select = (TextView) friends.rootView.findViewById(R.id.textView_share_friends_select_zj);
		select.performClick();
		assertEquals("反选", select.getText().toString());
		assertEquals("[李雷]", friends.selectedMap.values().toString());
	}

	/** Chooses 分享 from the menu and 短信 from the share dialog, and waits for the share screen. */
	private ShareFragment openShareScreen() throws Exception {
		ListView menu = (ListView) support.main.findViewById(R.id.listView_menu);
		menu.performItemClick(null, 1, 1); // 分享
		GridView targets = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.gridView_share_dialog);
		targets.performItemClick(null, 3, 3); // 短信
		ScreenTestSupport.waitFor("share screen", () -> support.current() instanceof ShareFragment);
		return (ShareFragment) support.current();
	}
}
