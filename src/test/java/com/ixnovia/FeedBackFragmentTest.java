package com.ixnovia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The feedback screen as the sliding menu opens it, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedBackFragmentTest {

	private ScreenTestSupport s;
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		s = new ScreenTestSupport();
		s.startService(new ComponentName(s.app, MainActivity.class));
		s.app.getSharedPreferences("com.ixrara.ixnovia.SETTING_PREFS_NAME", Context.MODE_PRIVATE)
				.edit().putString("setting_user_mobile_" + ScreenTestSupport.IMSI, "13800000000").commit();
		main = s.startMain();
		ListView menu = (ListView) main.findViewById(R.id.listView_menu);
		main.toggleMenu();
		menu.performItemClick(menu.getAdapter().getView(3, null, menu), 3, 3);
		ScreenTestSupport.idle();
	}

	@After
	public void tearDown() {
		s.stop();
	}

	private void submit(String content, String email) {
		((EditText) main.findViewById(R.id.editText_feedback_content)).setText(content);
		((EditText) main.findViewById(R.id.editText_feedback_email)).setText(email);
		main.findViewById(R.id.button_feedback_submit).performClick();
	}

	/** The message of the result dialog now showing. */
	private static String shownMessage() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		TextView content = dialog == null ? null : (TextView) dialog.findViewById(R.id.textView_sms_submit_dialog_content);
		return content == null ? null : content.getText().toString();
	}

	@Test
	public void feedbackReachesTheServerWithEachValueInItsField() throws Exception {
		submit("月底流量统计不准", "user@example.com");
		ScreenTestSupport.waitFor("the result", () -> shownMessage() != null);

		assertEquals("您的反馈我们已经收到,感谢您的支持。", shownMessage());
		assertEquals(1, s.server.getFeedback().size());
		Map<String, String> received = s.server.getFeedback().get(0);
		assertEquals("月底流量统计不准", received.get("content"));
		assertEquals("user@example.com", received.get("email"));
		assertEquals("13800000000", received.get("phone"));
		assertEquals("860000000000001", received.get("source"));
	}

	@Test
	public void anEmptyTextOrABadEmailIsRefused() throws Exception {
		submit("", "user@example.com");
		ScreenTestSupport.idle();
		assertEquals("请输入您要反馈的问题！", shownMessage());

		submit("流量不准", "user.example.com");
		ScreenTestSupport.idle();
		assertEquals("您输入的邮箱格式有误！", shownMessage());
		Thread.sleep(200);
		assertTrue(s.server.getFeedback().isEmpty());
	}

	@Test
	public void closingARefusalKeepsTheTypedTextOnThePage() throws Exception {
		submit("", "user@example.com");
		ScreenTestSupport.idle();
		assertEquals("请输入您要反馈的问题！", shownMessage());
		ShadowDialog.getLatestDialog().findViewById(R.id.textView_sms_submit_dialog_cancel).performClick();
		ScreenTestSupport.idle();

		assertTrue(s.current() instanceof FeedBackFragment);
		assertEquals("user@example.com", ((EditText) main.findViewById(R.id.editText_feedback_email)).getText().toString());
	}
}
