package com.ixrara.ixnovia.bill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ixrara.ixnovia.comm.IxnoViaApplication;
import com.ixrara.ixnovia.comm.IxnoViaService;
import com.ixrara.ixnovia.data.BaseSmsChecker;
import com.ixrara.ixnovia.data.NoOpResultListener;
import com.ixrara.ixnovia.model.StatisticsItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

/** The Jiangxi checker as the service runs it for a SIM whose province is "jx". */
@RunWith(RobolectricTestRunner.class)
@Config(application = IxnoViaApplication.class)
public class CheckSmsJxImplTest {

	private BaseSmsChecker checker;
	private final List<String> calls = new ArrayList<String>();

	@Before
	public void setUp() {
		IxnoViaService service = CheckerTestSupport.startService("jx");
		checker = service.checkSms;
		assertTrue(checker instanceof CheckSmsJxImpl);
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
			public void onIntegralUpdated(Map values, Date syncTime) {
				StatisticsItem net = (StatisticsItem) values.get("net");
				calls.add("net " + net.getUsed() + " " + net.getRemaining());
			}
		});
	}

	@Test
	public void pointsQueryGoesTo10086AndItsReplyIsStoredAndReported() {
		checker.queryIntegral(0L, 300000L);
		assertEquals("10086", CheckerTestSupport.lastSent().getDestinationAddress());
		assertEquals("JF", CheckerTestSupport.lastSent().getText());

		CheckerTestSupport.receiveSms("10086", "尊敬的客户，您目前可兑换积分2300分,请及时兑换。");

		assertEquals("score 2300", calls.get(calls.size() - 1));
		Calendar now = Calendar.getInstance();
		assertNotNull(checker.dataStore.getMonthNotice(now.get(Calendar.YEAR), now.get(Calendar.MONTH), 6,
				checker.imsi));
	}

	@Test
	public void flowPackageInGigabytesIsReportedInMegabytes() {
		checker.queryFreeUsage(0L, 300000L);
		CheckerTestSupport.receiveSms("10086", "您订购的流量套餐包使用情况如下,其中:1、流量套餐10元,共1G,剩余200.00M;仅供参考。");
		CheckerTestSupport.receiveSms("10086", "您的短信套餐可消费短信总条数为100条，已使用10条，还可使用90条。");

		assertEquals("net 824.0 200.0", calls.get(calls.size() - 1));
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
