package com.ixrara.ixnovia.bill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ixrara.ixnovia.bill.CheckerTestSupport.Recorder;
import com.ixrara.ixnovia.comm.IxnoViaApplication;
import com.ixrara.ixnovia.comm.IxnoViaService;
import com.ixrara.ixnovia.data.BaseSmsChecker;
import com.ixrara.ixnovia.data.NoOpResultListener;
import com.ixrara.ixnovia.model.NoticeInfo;
import com.ixrara.ixnovia.model.ResultHolder;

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

@RunWith(RobolectricTestRunner.class)
@Config(application = IxnoViaApplication.class)
public class ShanghaiSmsCheckerTest {

	private ShanghaiSmsChecker checker;
	private Recorder recorder;

	@Before
	public void setUp() {
		IxnoViaService service = CheckerTestSupport.startService("sh");
		BaseSmsChecker c = service.checkSms;
		assertTrue(c instanceof ShanghaiSmsChecker);
		checker = (ShanghaiSmsChecker) c;
		recorder = new Recorder();
		checker.resultListeners.add(recorder);
	}

	@Test
	public void scoreQueryReplyIsStoredAndReported() {
		checker.queryIntegral(1000L, 60000L);
		assertEquals("10086", CheckerTestSupport.lastSent().getDestinationAddress());
		assertEquals("601", CheckerTestSupport.lastSent().getText());

		CheckerTestSupport.receiveSms("10086", "尊敬的客户，您的积分为2468，可兑换M值24。");

		assertEquals(2468, recorder.score);
		Calendar now = Calendar.getInstance();
		NoticeInfo notice = checker.dataStore.getMonthNotice(now.get(Calendar.YEAR), now.get(Calendar.MONTH),
				checker.scoreType, checker.imsi);
		assertNotNull(notice);
		assertEquals(-1L, (long) checker.checkStartTimes.get(checker.scoreType, -1L));
		assertTrue(checker.pendingQueryMap.isEmpty());
	}

	@Test
	public void scoreQuerySentWhileMonthEndBalanceReplyIsCached() {
		checker.queryBalance(1000L, 60000L);
		assertEquals("101", CheckerTestSupport.lastSent().getText());
		CheckerTestSupport.receiveSms("10086", "很抱歉，目前系统正在进行出帐，暂缓提供余额查询服务，请稍后再试。");

		checker.queryIntegral(3600000L, 60000L);
		assertEquals("601", CheckerTestSupport.lastSent().getText());
		CheckerTestSupport.receiveSms("10086", "尊敬的客户，您的积分为2468，可兑换M值24。");

		assertEquals(2468, recorder.score);
	}

	@Test
	public void planChangeConfirmedAfterPrompt() {
		checker.changePackage("58元套餐", 3, "10086", "BG58");
		assertEquals("BG58", CheckerTestSupport.lastSent().getText());

		CheckerTestSupport.receiveSms("10086", "您将办理58元套餐，确认办理请回复“1”。");
		assertEquals("1", CheckerTestSupport.lastSent().getText());
		CheckerTestSupport.receiveSms("10086", "您已成功申请58元套餐，次月1日生效。");

		assertTrue(recorder.results.contains("办理结果|true"));
		assertEquals(0, CheckerTestSupport.lastStatus(checker, "package_change_record"));
		assertTrue(checker.changeTasks.isEmpty());
	}

	@Test
	public void planChangeWithoutReplyTimesOut() {
		checker.changePackage("58元套餐", 3, "10086", "BG58");
		long token = checker.checkStartTimes.get(10);
		TimerTask timeout = checker.pendingMap.get(token);

		timeout.run();

		assertTrue(recorder.results.contains("10|更换资费套餐超时,更换资费套餐：58元套餐 超时，请您稍后再试!"));
		assertEquals(-2, CheckerTestSupport.lastStatus(checker, "package_change_record"));
		assertTrue(checker.changeTasks.isEmpty());
		assertTrue(checker.changeStartTimes.isEmpty());
	}

	@Test
	public void monthBillTotalIsTheAmountAfterItsLabel() {
		final List<String> bills = new ArrayList<String>();
		checker.resultListeners.add(new NoOpResultListener() {
			@Override
			public void onCallDetailsUpdated(int year, int month, List items, Date syncTime) {
				ResultHolder total = (ResultHolder) items.get(0);
				bills.add(total.getName() + "=" + total.getValue() + " of " + items.size());
			}
		});
		Calendar last = Calendar.getInstance();
		last.add(Calendar.MONTH, -1);
		checker.queryMonthBill(last.get(Calendar.YEAR), last.get(Calendar.MONTH), 60000L);
		assertEquals("104", CheckerTestSupport.lastSent().getText());

		CheckerTestSupport.receiveSms("10086", "计费周期" + (last.get(Calendar.MONTH) + 1)
				+ "月，您本月总费用合计为40.00元，其中，通信费：30.00元；基本费：10.00元。");

		assertEquals("[月总消费=40.0 of 3]", bills.toString());
	}
}
