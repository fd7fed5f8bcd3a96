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

/** The Hubei checker as the service runs it for a SIM whose province is "hb". */
@RunWith(RobolectricTestRunner.class)
@Config(application = IxnoViaApplication.class)
public class CheckSmsHbImplTest {

	private BaseSmsChecker checker;
	private final List<String> calls = new ArrayList<String>();

	@Before
	public void setUp() {
		IxnoViaService service = CheckerTestSupport.startService("hb");
		checker = service.checkSms;
		assertTrue(checker instanceof CheckSmsHbImpl);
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
		assertEquals("108001", CheckerTestSupport.lastSent().getText());

		CheckerTestSupport.receiveSms("10086", "尊敬的客户，您的可兑换积分余额1200分。");

		assertEquals("score 1200", calls.get(calls.size() - 1));
		Calendar now = Calendar.getInstance();
		assertNotNull(checker.dataStore.getMonthNotice(now.get(Calendar.YEAR), now.get(Calendar.MONTH), 6,
				checker.imsi));
	}

	@Test
	public void packageChangeIsConfirmedAndStored() {
		checker.changePackage("4G飞享套餐", 101, "10086", "BLTC101");
		assertEquals("BLTC101", CheckerTestSupport.lastSent().getText());

		CheckerTestSupport.receiveSms("10086", "您将变更为4G飞享套餐，确认变更请回复“是”。");
		assertEquals("10086", CheckerTestSupport.lastSent().getDestinationAddress());
		assertEquals("是", CheckerTestSupport.lastSent().getText());

		CheckerTestSupport.receiveSms("10086", "您成功开通了4G飞享套餐。");
		assertEquals("sent 办理结果 true 您成功开通了4G飞享套餐。", calls.get(calls.size() - 1));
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

	@Test
	public void unsubscribeWithoutReplyToTheIndexTimesOutAndEndsItsTask() {
		CheckerTestSupport.unsubscribeIndexTimesOut(checker, "您正在使用的包月类增值业务有：1、手机报，3元。", calls);
	}
}
