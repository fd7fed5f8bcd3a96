package com.ixrara.ixnovia.bill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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
public class MobileSmsCheckerTest {

	private BaseSmsChecker checker;
	private final List<String> told = new ArrayList<String>();

	@Before
	public void setUp() {
		IxnoViaService service = CheckerTestSupport.startService("sx");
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
			public void onAccountUpdated(double total, List items, Date syncTime) {
				StringBuilder text = new StringBuilder("bill " + total);
				for (Object item : items) {
					text.append(" ").append(((ResultHolder) item).getName()).append("=").append(((ResultHolder) item).getValue());
				}
				told.add(text.toString());
			}
		});
	}

	@Test
	public void pointsQueryGoesTo10086AndTheReplyReachesTheListener() {
		assertTrue(checker instanceof MobileSmsChecker);
		checker.queryIntegral(0L, 60000L);
		ShadowSmsManager.TextSmsParams sent = CheckerTestSupport.lastSent();
		assertEquals("10086", sent.getDestinationAddress());
		assertEquals("4011", sent.getText());

		CheckerTestSupport.receiveSms("10086", "尊敬的客户，您当前的积分余额为1234分。");

		assertEquals("[score 1234]", told.toString());
		assertEquals(1, CheckerTestSupport.count(checker, "notice", "type = 6"));
	}

	@Test
	public void packageChangeIsConfirmedAndStoredAsDone() {
		checker.changePackage("动感地带88元套餐", 3, "10086", "BGTC88");
		assertEquals("BGTC88", CheckerTestSupport.lastSent().getText());

		CheckerTestSupport.receiveSms("10086", "动感地带88元套餐资费0.1元/分钟，请回复“是”确认办理。");
		assertEquals("是", CheckerTestSupport.lastSent().getText());
		CheckerTestSupport.receiveSms("10086", "您已成功订购动感地带88元套餐，次月1日00:00:00生效。");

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
	public void balancePairTimeoutLetsThePairBeAskedAgain() {
		checker.queryBalance(0L, 60000L);
		assertEquals(" 101", CheckerTestSupport.lastSent().getText());
		TimerTask timeout = checker.pendingMap.get(checker.checkStartTimes.get(21));

		timeout.run();

		// the sub-query is reported under the balance type
		assertEquals("1|查询超时,请您稍后再试!", told.get(told.size() - 1));
		assertNull(checker.checkStartTimes.get(21));
		checker.queryBalance(0L, 60000L);
		assertNotNull(checker.checkStartTimes.get(21));
	}

	@Test
	public void monthBillItemsFollowTheTotalSentence() {
		checker.queryBill(0L, 60000L);
		assertEquals("1031", CheckerTestSupport.lastSent().getText());
		Calendar now = Calendar.getInstance();
		String month = String.format("%02d月", now.get(Calendar.MONTH) + 1);

		CheckerTestSupport.receiveSms("10086", "本期短信账单如下：" + now.get(Calendar.YEAR) + "年" + month
				+ "01日至截止" + month + "费用合计58.00元。套餐及固定费38.00元，语音通信费20.00元。查询余额请编辑YE发送到10086。");

		assertEquals("[bill 58.0 套餐及固定费=38.00 语音通信费=20.00]", told.toString());
	}
}
