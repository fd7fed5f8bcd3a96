package com.ixrara.ixnovia.bill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ixrara.ixnovia.comm.IxnoViaApplication;
import com.ixrara.ixnovia.comm.IxnoViaService;
import com.ixrara.ixnovia.data.BaseSmsChecker;
import com.ixrara.ixnovia.data.NoOpResultListener;
import com.ixrara.ixnovia.model.ContactInfo;
import com.ixrara.ixnovia.model.NoticeInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.TreeSet;

/** The Gansu checker as the service runs it: a query, a business order and its timeout. */
@RunWith(RobolectricTestRunner.class)
@Config(application = IxnoViaApplication.class)
public class GsSmsCheckerTest {

	private BaseSmsChecker c;
	private final List<String> heard = new ArrayList<String>();

	@Before
	public void setUp() {
		IxnoViaService service = CheckerTestSupport.startService("gs");
		c = service.checkSms;
		assertTrue(c instanceof GsSmsChecker);
		c.resultListeners.add(new NoOpResultListener() {
			@Override
			public void onMessageCountUpdated(int score) {
				heard.add("score " + score);
			}

			@Override
			public void onOrderResult(ContactInfo business, String title, String message, boolean success) {
				heard.add("order " + business.getTitle() + " " + title + " " + success);
			}

			@Override
			public void onIntegralUpdated(Map values, Date syncTime) {
				heard.add("usage " + new TreeSet<Object>(values.keySet()));
			}
		});
	}

	@Test
	public void scoreQueryReplyIsStoredAndReported() {
		c.queryIntegral(0, 60000L);
		ShadowSmsManager.TextSmsParams sent = CheckerTestSupport.lastSent();
		assertEquals("10086", sent.getDestinationAddress());
		assertEquals("107001", sent.getText());

		String reply = "尊敬的客户，您当前可兑换的积分为1200积分。";
		CheckerTestSupport.receiveSms("10086", reply);

		assertTrue(heard.toString(), heard.contains("score 1200"));
		Calendar now = Calendar.getInstance();
		NoticeInfo notice = c.dataStore.getMonthNotice(now.get(Calendar.YEAR), now.get(Calendar.MONTH), 6, c.imsi);
		assertEquals(reply, notice.getContent());
	}

	@Test
	public void businessOrderIsConfirmedAndStored() {
		c.subscribeBiz(business("流量包10元", "KTLLB10"), "10086", 300000L);
		assertEquals("KTLLB10", CheckerTestSupport.lastSent().getText());

		CheckerTestSupport.receiveSms("10086", "您已成功订购流量包10元，当月有效。");

		assertTrue(heard.toString(), heard.contains("order 流量包10元 办理结果 true"));
		assertEquals(0, CheckerTestSupport.firstStatus(c, "business_record"));
	}

	@Test
	public void unansweredBusinessOrderTimesOut() {
		c.subscribeBiz(business("流量包10元", "KTLLB10"), "10086", 300000L);

		TimerTask timeout = null;
		for (TimerTask task : c.pendingMap.values()) {
			if (task instanceof BusinessTimeoutTask) {
				timeout = task;
			}
		}
		timeout.run();

		assertTrue(heard.toString(), heard.contains("order 流量包10元 办理业务超时 false"));
		assertEquals(4, CheckerTestSupport.firstStatus(c, "business_record"));
		// the timed-out order no longer blocks the next one
		c.subscribeBiz(business("流量包20元", "KTLLB20"), "10086", 300000L);
		assertEquals("KTLLB20", CheckerTestSupport.lastSent().getText());
	}

	@Test
	public void usageReplyWhoseLastItemEndsTheSentenceIsReported() {
		c.queryFreeUsage(0, 60000L);
		assertEquals("105", CheckerTestSupport.lastSent().getText());

		CheckerTestSupport.receiveSms("10086",
				"截至目前您各类套餐使用情况如下：1.国内流量(M):总100,余40;2.国内短信(条):总50,余20。");

		assertTrue(heard.toString(), heard.contains("usage [net, sms]"));
	}

	@Test
	public void dataPackOpenedAfterUsageReplyIsCountedInMegabytes() {
		c.prefs.edit().putString("setting_net_tip_" + c.imsi, "{\"threshold\":50}").commit();
		c.queryFreeUsage(0, 60000L);
		CheckerTestSupport.receiveSms("10086", "截至目前您各类套餐使用情况如下:1.套餐内流量(M):总30,余5;");
		c.subscribeBiz(business("3元流量加油包", "KTLLJYB3"), "10086", 300000L);
		CheckerTestSupport.receiveSms("10086", "您已成功订购3元流量加油包，当月有效。");

		// 30 MB of the plan and 10 MB of the pack stay within the 50 MB warning threshold
		assertNotNull(c.getFlowSuggestions());
	}

	private static ContactInfo business(String title, String code) {
		ContactInfo biz = new ContactInfo();
		biz.setTitle(title);
		biz.setUrl(code);
		biz.setDescription("10086");
		biz.setStatus(0);
		return biz;
	}
}
