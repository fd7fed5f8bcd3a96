package com.ixrara.ixnovia.bill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ixrara.ixnovia.comm.IxnoViaApplication;
import com.ixrara.ixnovia.comm.IxnoViaService;
import com.ixrara.ixnovia.data.BaseSmsChecker;
import com.ixrara.ixnovia.data.NoOpResultListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimerTask;

/** The Shandong checker as the service runs it for a SIM whose province is "sd". */
@RunWith(RobolectricTestRunner.class)
@Config(application = IxnoViaApplication.class)
public class CheckSmsSdImplTest {

	private BaseSmsChecker checker;
	private final List<String> calls = new ArrayList<String>();

	@Before
	public void setUp() {
		IxnoViaService service = CheckerTestSupport.startService("sd");
		checker = service.checkSms;
		assertTrue(checker instanceof CheckSmsSdImpl);
		checker.resultListeners.add(new NoOpResultListener() {
			@Override
			public void onMessageCountUpdated(int score) {
				calls.add("score " + score);
			}

			@Override
			public void onSmsSent(String title, String message, boolean success) {
				calls.add("sent " + title + " " + success + " " + message);
			}

			@Override
			public void onBalanceUpdated(int status, String info) {
				calls.add("status " + status + " " + info);
			}
		});
	}

	@Test
	public void pointsQueryGoesTo10086AndItsReplyIsStoredAndReported() {
		checker.queryIntegral(0L, 300000L);
		assertEquals("10086", CheckerTestSupport.lastSent().getDestinationAddress());
		assertEquals("CXJF", CheckerTestSupport.lastSent().getText());

		CheckerTestSupport.receiveSms("10086", "尊敬的客户，您当前积分为1200，积分可兑换礼品。");

		assertEquals("score 1200", calls.get(calls.size() - 1));
		Calendar now = Calendar.getInstance();
		assertNotNull(checker.dataStore.getMonthNotice(now.get(Calendar.YEAR), now.get(Calendar.MONTH), 6,
				checker.imsi));
	}

	@Test
	public void optimizationAsksForBaseInfoFirstAndGoesOnWhenItArrives() {
		checker.startOptimize();
		assertEquals("21", CheckerTestSupport.lastSent().getText());

		CheckerTestSupport.receiveSms("10086", "尊敬的客户，您的品牌资费及已开通业务如下：1.动感地带校园套餐，月费18元。");

		assertEquals("20", CheckerTestSupport.lastSent().getText());
	}

	@Test
	public void optimizationGoesOnFromABaseInfoStoredSecondsAgo() {
		checker.queryBaseInfo(0L, 300000L);
		CheckerTestSupport.receiveSms("10086", "尊敬的客户，您的品牌资费及已开通业务如下：1.动感地带校园套餐，月费18元。");

		checker.startOptimize();

		assertEquals("20", CheckerTestSupport.lastSent().getText());
	}

	@Test
	public void packageChangeIsConfirmedAndStored() {
		checker.changePackage("4G飞享套餐", 101, "10086", "BLTC101");
		assertEquals("BLTC101", CheckerTestSupport.lastSent().getText());

		CheckerTestSupport.receiveSms("10086", "您将订购4G飞享套餐，确认办理请回复“是”。");
		assertEquals("10086", CheckerTestSupport.lastSent().getDestinationAddress());
		assertEquals("是", CheckerTestSupport.lastSent().getText());

		CheckerTestSupport.receiveSms("10086", "您的套餐变更受理成功，下月生效。");
		assertEquals("sent 办理结果 true 您的套餐变更受理成功，下月生效。", calls.get(calls.size() - 1));
		assertEquals(0, CheckerTestSupport.lastStatus(checker, "package_change_record"));
	}

	@Test
	public void packageChangeWithoutReplyTimesOut() {
		checker.changePackage("4G飞享套餐", 101, "10086", "BLTC101");
		TimerTask timeout = checker.pendingMap.values().iterator().next();

		timeout.run();

		assertEquals("status 10 更换资费套餐超时,更换资费套餐：4G飞享套餐 超时，请您稍后再试!", calls.get(calls.size() - 1));
		assertEquals(-2, CheckerTestSupport.lastStatus(checker, "package_change_record"));
		// The change left the queue: a new one is sent rather than refused.
		checker.changePackage("4G飞享套餐", 101, "10086", "BLTC102");
		assertEquals("BLTC102", CheckerTestSupport.lastSent().getText());
	}
}
