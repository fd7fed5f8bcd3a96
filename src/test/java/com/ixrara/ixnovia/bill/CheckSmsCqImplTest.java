package com.ixrara.ixnovia.bill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ixrara.ixnovia.comm.IxnoViaApplication;
import com.ixrara.ixnovia.comm.IxnoViaService;
import com.ixrara.ixnovia.data.BaseSmsChecker;
import com.ixrara.ixnovia.data.NoOpResultListener;
import com.ixrara.ixnovia.model.ContactInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimerTask;

/** The Chongqing checker as the service runs it for a SIM whose province is "cq". */
@RunWith(RobolectricTestRunner.class)
@Config(application = IxnoViaApplication.class)
public class CheckSmsCqImplTest {

	private IxnoViaService service;
	private BaseSmsChecker checker;
	private final List<String> calls = new ArrayList<String>();

	@Before
	public void setUp() {
		service = CheckerTestSupport.startService("cq");
		checker = service.checkSms;
		assertTrue(checker instanceof CheckSmsCqImpl);
		checker.resultListeners.add(new NoOpResultListener() {
			@Override
			public void onMessageCountUpdated(int score) {
				calls.add("score " + score);
			}

			@Override
			public void onSmsConfirmed(String title, String message, boolean success) {
				calls.add("exchange " + title + " " + success);
			}

			@Override
			public void onBalanceUpdated(int status, String info) {
				calls.add("status " + status + " " + info);
			}

			@Override
			public void onNetUsageUpdated(double used, double remain, List items, Date syncTime) {
				calls.add("balance " + used + " " + remain);
			}
		});
	}

	@Test
	public void unsubscribeWithoutReplyToTheIndexTimesOutAndEndsItsTask() {
		CheckerTestSupport.unsubscribeIndexTimesOut(checker, "您正在使用的包月类增值业务有：1、手机报，3元；", calls);
	}

	@Test
	public void pointsQueryGoesTo10086AndItsReplyIsStoredAndReported() {
		checker.queryIntegral(0L, 300000L);
		assertEquals("10086", CheckerTestSupport.lastSent().getDestinationAddress());
		assertEquals("JF", CheckerTestSupport.lastSent().getText());

		CheckerTestSupport.receiveSms("10086", "尊敬的客户，您的积分为2300分。");

		assertEquals("score 2300", calls.get(calls.size() - 1));
		Calendar now = Calendar.getInstance();
		assertNotNull(checker.dataStore.getMonthNotice(now.get(Calendar.YEAR), now.get(Calendar.MONTH), 6,
				checker.imsi));
	}

	@Test
	public void monthBillReplyShowsTheStoredBalanceWithTheBillsTotal() {
		checker.queryBalance(0L, 300000L);
		CheckerTestSupport.receiveSms("10086", "尊敬的客户，您的话费余额:23.50元。");
		// The app starts again: the balance is only in the store when the month bill comes.
		service.onDestroy();
		setUp();
		checker.queryBalance(0L, 300000L);
		Calendar now = Calendar.getInstance();
		String month = String.format("%d年%02d月", now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1);

		CheckerTestSupport.receiveSms("10086", "尊敬的客户，您结账日期为:" + month + "01日，总金额:56.30元。");

		assertTrue(calls.contains("balance 56.3 23.5"));
	}

	@Test
	public void balanceReplyShowsTheBalanceWithTheStoredMonthBillsTotal() {
		checker.queryBalance(0L, 300000L);
		Calendar now = Calendar.getInstance();
		String month = String.format("%d年%02d月", now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1);
		CheckerTestSupport.receiveSms("10086", "尊敬的客户，您结账日期为:" + month + "01日，总金额:56.30元。");
		// The app starts again: the month bill is only in the store when the balance comes.
		service.onDestroy();
		setUp();
		checker.queryBalance(0L, 300000L);

		CheckerTestSupport.receiveSms("10086", "尊敬的客户，您的话费余额:23.50元。");

		assertTrue(calls.contains("balance 56.3 23.5"));
	}

	@Test
	public void pointsExchangeIsConfirmedAndStored() {
		checker.exchangeIntegral("话费10元", 12, "10658999", "DH10", 300000L);
		assertEquals("10658999", CheckerTestSupport.lastSent().getDestinationAddress());
		assertEquals("DH10", CheckerTestSupport.lastSent().getText());

		CheckerTestSupport.receiveSms("10658999", "您将兑换话费10元，回复任意内容确认兑换。");
		assertEquals("是", CheckerTestSupport.lastSent().getText());

		CheckerTestSupport.receiveSms("10658999", "您的积分兑换受理成功。");
		assertEquals("exchange 兑换结果 true", calls.get(calls.size() - 1));
		assertEquals(0, CheckerTestSupport.lastStatus(checker, "exchange_record"));
	}

	@Test
	public void orderPromptWithoutAKnownReplyLeavesTheOrderToItsResult() {
		final List<String> orders = new ArrayList<String>();
		checker.resultListeners.add(new NoOpResultListener() {
			@Override
			public void onOrderResult(ContactInfo business, String title, String message, boolean success) {
				orders.add(business.getTitle() + " " + title + " " + success);
			}
		});
		ContactInfo biz = new ContactInfo();
		biz.setTitle("流量包");
		biz.setUrl("KTLLB");
		biz.setDescription("10086");
		biz.setStatus(0);
		biz.setPriority(1);
		biz.setLevel(3);
		checker.subscribeBiz(biz, null, 300000L);
		assertEquals("KTLLB", CheckerTestSupport.lastSent().getText());

		// Handed over as SmsReceiver does, so that a failure is not swallowed by the receiver.
		assertTrue(checker.handleSms("10086", "您将订购流量包，确认办理请回复Y。", 2));
		assertEquals("KTLLB", CheckerTestSupport.lastSent().getText());

		CheckerTestSupport.receiveSms("10086", "尊敬的客户，您已成功订购流量包业务。");
		assertEquals("流量包 办理结果 true", orders.get(orders.size() - 1));
	}

	@Test
	public void pointsExchangeWithoutReplyTimesOut() {
		checker.exchangeIntegral("话费10元", 12, "10658999", "DH10", 300000L);
		TimerTask timeout = checker.pendingMap.values().iterator().next();

		timeout.run();

		assertEquals("status 8 兑换积分礼品超时,积分礼品：话费10元 兑换超时，请您稍后再试!", calls.get(calls.size() - 1));
		assertEquals(-2, CheckerTestSupport.lastStatus(checker, "exchange_record"));
		// The exchange left the queue: a new one is sent rather than refused.
		checker.exchangeIntegral("话费10元", 12, "10658999", "DH11", 300000L);
		assertEquals("DH11", CheckerTestSupport.lastSent().getText());
	}
}
