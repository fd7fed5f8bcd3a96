package com.ixrara.ixnovia.bill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixrara.ixnovia.comm.IxnoViaApplication;
import com.ixrara.ixnovia.comm.IxnoViaService;
import com.ixrara.ixnovia.data.BaseSmsChecker;
import com.ixrara.ixnovia.data.NoOpResultListener;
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
import java.util.TimerTask;

/** The Hubei checker as the service runs it: a query, a package change and an exchange timeout. */
@RunWith(RobolectricTestRunner.class)
@Config(application = IxnoViaApplication.class)
public class CheckSmsHubTest {

	private BaseSmsChecker c;
	private final List<String> heard = new ArrayList<String>();

	@Before
	public void setUp() {
		IxnoViaService service = CheckerTestSupport.startService("hub");
		c = service.checkSms;
		assertTrue(c instanceof CheckSmsHub);
		c.resultListeners.add(new NoOpResultListener() {
			@Override
			public void onNetUsageUpdated(double used, double remain, List items, Date syncTime) {
				heard.add("net " + used + " " + remain);
			}

			@Override
			public void onSmsSent(String title, String message, boolean success) {
				heard.add("sent " + title + " " + success);
			}

			@Override
			public void onBalanceUpdated(int status, String info) {
				heard.add("timeout " + status + " " + info);
			}

			@Override
			public void onCallUsageUpdated(int total, int free, List items, Date syncTime, List serviceDiff, List subscribeDiff) {
				heard.add("bizs " + total + " " + free + " " + items.size());
			}
		});
	}

	@Test
	public void balanceQueryReplyIsStoredAndReported() {
		c.queryBalance(0, 60000L);
		ShadowSmsManager.TextSmsParams sent = CheckerTestSupport.lastSent();
		assertEquals("10086", sent.getDestinationAddress());
		assertEquals("101", sent.getText());

		String reply = "尊敬的客户，扣除您已产生的消费：12.50元后，您当前余额38.20元。";
		CheckerTestSupport.receiveSms("10086", reply);

		assertTrue(heard.toString(), heard.contains("net 12.5 38.2"));
		Calendar now = Calendar.getInstance();
		NoticeInfo notice = c.dataStore.getMonthNotice(now.get(Calendar.YEAR), now.get(Calendar.MONTH), 1, c.imsi);
		assertEquals(reply, notice.getContent());
		assertEquals(-1L, c.checkStartTimes.get(1, -1L).longValue());
	}

	@Test
	public void bizListReplyCountsItsLastEntry() {
		c.queryBizList(0, 60000L);
		CheckerTestSupport.receiveSms("10086", "您正在使用的包月业务有：1.手机报，5元；2.彩铃，0元。回复“业务序号”取消对应业务。");

		assertTrue(heard.toString(), heard.contains("bizs 2 1 2"));
	}

	@Test
	public void packageChangeIsConfirmedAndStored() {
		c.changePackage("4G飞享套餐58元", 3, "10086", "KTTC58");
		assertEquals("KTTC58", CheckerTestSupport.lastSent().getText());

		CheckerTestSupport.receiveSms("10086", "您好，您的套餐变更业务已受理成功，次月生效。");

		assertTrue(heard.toString(), heard.contains("sent 办理结果 true"));
		assertEquals(0, CheckerTestSupport.firstStatus(c, "package_change_record"));
		// the change is over: a new one is sent at once
		c.changePackage("4G飞享套餐88元", 4, "10086", "KTTC88");
		assertEquals("KTTC88", CheckerTestSupport.lastSent().getText());
	}

	@Test
	public void unansweredExchangeConfirmationTimesOut() {
		c.exchangeIntegral("话费10元", 5, "10658999", "DH5", 300000L);
		CheckerTestSupport.receiveSms("10658999", "您将兑换话费10元，回复任意内容确认兑换。");
		assertEquals("是", CheckerTestSupport.lastSent().getText());

		TimerTask confirmTimeout = c.pendingMap.get(c.checkStartTimes.get(8));
		assertTrue(confirmTimeout instanceof ExchangeConfirmTimeoutTask);
		confirmTimeout.run();

		assertTrue(heard.toString(), heard.contains("timeout 8 兑换积分礼品超时,积分礼品：话费10元 兑换超时，请您稍后再试!"));
		assertEquals(-2, CheckerTestSupport.firstStatus(c, "exchange_record"));
		assertEquals(-1L, c.checkStartTimes.get(8, -1L).longValue());
		// the timed-out exchange no longer blocks the next one
		c.exchangeIntegral("话费20元", 6, "10658999", "DH6", 300000L);
		assertEquals("DH6", CheckerTestSupport.lastSent().getText());
	}
}
