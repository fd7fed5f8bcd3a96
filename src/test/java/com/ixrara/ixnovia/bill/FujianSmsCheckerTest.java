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

/** The Fujian checker as the service runs it: a query, a package change and its timeout. */
@RunWith(RobolectricTestRunner.class)
@Config(application = IxnoViaApplication.class)
public class FujianSmsCheckerTest {

	private BaseSmsChecker c;
	private final List<String> heard = new ArrayList<String>();

	@Before
	public void setUp() {
		IxnoViaService service = CheckerTestSupport.startService("fj");
		c = service.checkSms;
		assertTrue(c instanceof FujianSmsChecker);
		c.resultListeners.add(new NoOpResultListener() {
			@Override
			public void onAccountUpdated(double total, List items, Date syncTime) {
				heard.add("account " + total + " " + items.size());
			}

			@Override
			public void onNetUsageUpdated(double used, double remain, List items, Date syncTime) {
				heard.add("balance " + used + " " + remain);
			}

			@Override
			public void onSmsSent(String title, String message, boolean success) {
				heard.add("sent " + title + " " + success);
			}

			@Override
			public void onBalanceUpdated(int status, String info) {
				heard.add("timeout " + status + " " + info);
			}
		});
	}

	@Test
	public void balanceQueryReplyIsStoredAndReported() {
		c.queryBalance(0, 60000L);
		ShadowSmsManager.TextSmsParams sent = CheckerTestSupport.lastSent();
		assertEquals("10086", sent.getDestinationAddress());
		assertEquals("11", sent.getText());

		String reply = "尊敬的客户，本月截至当前的实时话费总额为56.80元，费用明细为：套餐费38.00元，流量费18.80元。"
				+ "当前账户总余额为100.00元，其中本月通用余额为100.00元。";
		CheckerTestSupport.receiveSms("10086", reply);

		assertTrue(heard.toString(), heard.contains("account 56.8 2"));
		assertTrue(heard.toString(), heard.contains("balance 56.8 100.0"));
		Calendar now = Calendar.getInstance();
		NoticeInfo notice = c.dataStore.getMonthNotice(now.get(Calendar.YEAR), now.get(Calendar.MONTH), 1, c.imsi);
		assertEquals(reply, notice.getContent());
	}

	@Test
	public void packageChangeIsAcceptedAndStored() {
		c.changePackage("4G飞享套餐58元", 3, "10086", "BLTC58");
		assertEquals("BLTC58", CheckerTestSupport.lastSent().getText());

		CheckerTestSupport.receiveSms("10086", "您好，您的套餐变更已受理成功，次月生效。");

		assertTrue(heard.toString(), heard.contains("sent 办理结果 true"));
		assertEquals(0, CheckerTestSupport.firstStatus(c, "package_change_record"));
	}

	@Test
	public void unansweredPackageChangeTimesOut() {
		c.changePackage("4G飞享套餐58元", 3, "10086", "BLTC58");

		TimerTask timeout = c.pendingMap.get(c.checkStartTimes.get(10));
		assertTrue(timeout instanceof PackageChangeTimeoutTask);
		timeout.run();

		assertTrue(heard.toString(), heard.contains("timeout 10 更换资费套餐超时,更换资费套餐：4G飞享套餐58元 超时，请您稍后再试!"));
		assertEquals(-2, CheckerTestSupport.firstStatus(c, "package_change_record"));
		// the timed-out change no longer blocks the next one
		c.changePackage("4G飞享套餐88元", 4, "10086", "BLTC88");
		assertEquals("BLTC88", CheckerTestSupport.lastSent().getText());
	}
}
