package com.ixrara.ixnovia.bill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixrara.ixnovia.comm.IxnoViaApplication;
import com.ixrara.ixnovia.comm.IxnoViaService;
import com.ixrara.ixnovia.data.BaseSmsChecker;
import com.ixrara.ixnovia.data.NoOpResultListener;
import com.ixrara.ixnovia.model.ResultHolder;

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

@RunWith(RobolectricTestRunner.class)
@Config(application = IxnoViaApplication.class)
public class JsSmsCheckerTest {

	private IxnoViaService service;
	private BaseSmsChecker checker;
	private final List<String> told = new ArrayList<String>();

	@Before
	public void setUp() {
		service = CheckerTestSupport.startService("js");
		checker = service.checkSms;
		checker.resultListeners.add(new NoOpResultListener() {
			@Override
			public void onMessageCountUpdated(int score) {
				told.add("score " + score);
			}

			@Override
			public void onSmsSent(String title, String message, boolean success) {
				told.add(title + "|" + success);
			}

			@Override
			public void onBalanceUpdated(int status, String info) {
				told.add(status + "|" + info);
			}

			@Override
			public void onNetUsageUpdated(double used, double remain, List items, Date syncTime) {
				told.add("balance " + used + " " + remain);
			}
		});
	}

	@Test
	public void pointsQueryGoesTo10086AndTheReplyReachesTheListener() {
		assertTrue(checker instanceof JsSmsChecker);
		checker.queryIntegral(0L, 60000L);
		ShadowSmsManager.TextSmsParams sent = CheckerTestSupport.lastSent();
		assertEquals("10086", sent.getDestinationAddress());
		assertEquals("105001", sent.getText());

		CheckerTestSupport.receiveSms("10086", "尊敬的客户，您目前可兑换积分总额为1234分。");

		assertEquals("[score 1234]", told.toString());
		assertEquals(1, CheckerTestSupport.count(checker, "notice", "type = 6"));
	}

	@Test
	public void monthBillReplyShowsTheStoredBalanceWithTheBillsTotal() {
		checker.queryBalance(0L, 300000L);
		CheckerTestSupport.receiveSms("10086", "您当前话费账户余额23.50元。");
		// The app starts again: the balance is only in the store when the month bill comes.
		service.onDestroy();
		setUp();
		checker.queryBalance(0L, 300000L);

		CheckerTestSupport.receiveSms("10086", monthBill());

		assertTrue(told.contains("balance 56.3 23.5"));
	}

	@Test
	public void balanceReplyShowsTheBalanceWithTheStoredMonthBillsTotal() {
		checker.queryBalance(0L, 300000L);
		CheckerTestSupport.receiveSms("10086", monthBill());
		// The app starts again: the month bill is only in the store when the balance comes.
		service.onDestroy();
		setUp();
		checker.queryBalance(0L, 300000L);

		CheckerTestSupport.receiveSms("10086", "您当前话费账户余额23.50元。");

		assertTrue(told.contains("balance 56.3 23.5"));
	}

	private static String monthBill() {
		Calendar now = Calendar.getInstance();
		return String.format("您%d年%02d月共消费了56.30元，套餐费38.00元,通话费18.30元。当前话费余额23.50元。",
				now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1);
	}

	@Test
	public void packageChangeIsConfirmedAndStoredAsDone() {
		checker.changePackage("动感地带88元套餐", 3, "10086", "BGTC88");
		assertEquals("BGTC88", CheckerTestSupport.lastSent().getText());

		CheckerTestSupport.receiveSms("10086", "您将订购动感地带88元套餐，请回复“是”确认办理。");
		assertEquals("是", CheckerTestSupport.lastSent().getText());
		CheckerTestSupport.receiveSms("10086", "您的动感地带88元套餐变更受理成功，下月生效。");

		assertTrue(told.contains("办理结果|true"));
		assertEquals(1, CheckerTestSupport.count(checker, "package_change_record", "status = 0"));
	}

	@Test
	public void packageChangeWithoutReplyTimesOut() {
		checker.changePackage("动感地带88元套餐", 3, "10086", "BGTC88");
		TimerTask timeout = checker.pendingMap.get(checker.checkStartTimes.get(10));

		timeout.run();

		assertEquals("10|更换资费套餐超时,更换资费套餐：动感地带88元套餐 超时，请您稍后再试!", told.get(told.size() - 1));
		assertEquals(1, CheckerTestSupport.count(checker, "package_change_record", "status = -2"));
		// a new change may be asked for
		checker.changePackage("动感地带58元套餐", 2, "10086", "BGTC58");
		assertEquals("BGTC58", CheckerTestSupport.lastSent().getText());
	}

	@Test
	public void twoDigitBusinessFeeReachesTheListenersWhole() {
		final List<String> bizs = new ArrayList<String>();
		checker.resultListeners.add(new NoOpResultListener() {
			@Override
			public void onCallUsageUpdated(int total, int free, List items, Date syncTime, List serviceDiff, List subscribeDiff) {
				for (Object item : items) {
					bizs.add(((ResultHolder) item).getName() + "=" + ((ResultHolder) item).getValue());
				}
			}
		});
		checker.queryBizList(0L, 60000L);
		assertEquals("0000", CheckerTestSupport.lastSent().getText());

		CheckerTestSupport.receiveSms("10086",
				"您全部已定购增值业务列表如下：中国移动业务：1、彩铃功能，15元/月；2、来电显示，0元/月。回复“业务序号”取消对应业务。");

		assertEquals("[彩铃功能=15, 来电显示=0]", bizs.toString());
		assertEquals(1, CheckerTestSupport.count(checker, "notice", "type = 5"));
	}
}
