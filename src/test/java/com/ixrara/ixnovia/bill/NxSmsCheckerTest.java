package com.ixrara.ixnovia.bill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ixrara.ixnovia.bill.CheckerTestSupport.Recorder;
import com.ixrara.ixnovia.comm.IxnoViaApplication;
import com.ixrara.ixnovia.comm.IxnoViaService;
import com.ixrara.ixnovia.data.BaseSmsChecker;
import com.ixrara.ixnovia.model.NoticeInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Calendar;
import java.util.TimerTask;

@RunWith(RobolectricTestRunner.class)
@Config(application = IxnoViaApplication.class)
public class NxSmsCheckerTest {

	private NxSmsChecker checker;
	private Recorder recorder;

	@Before
	public void setUp() {
		IxnoViaService service = CheckerTestSupport.startService("nx");
		BaseSmsChecker c = service.checkSms;
		assertTrue(c instanceof NxSmsChecker);
		checker = (NxSmsChecker) c;
		recorder = new Recorder();
		checker.resultListeners.add(recorder);
	}

	@Test
	public void scoreQueryReplyIsStoredAndReported() {
		checker.queryIntegral(1000L, 60000L);
		assertEquals("10086", CheckerTestSupport.lastSent().getDestinationAddress());
		assertEquals("108001", CheckerTestSupport.lastSent().getText());

		CheckerTestSupport.receiveSms("10086", "尊敬的客户，您的积分余额为1234，感谢您的支持。");

		assertEquals(1234, recorder.score);
		Calendar now = Calendar.getInstance();
		NoticeInfo notice = checker.dataStore.getMonthNotice(now.get(Calendar.YEAR), now.get(Calendar.MONTH),
				checker.TYPE_SCORE, checker.imsi);
		assertNotNull(notice);
		assertEquals(-1L, (long) checker.checkStartTimes.get(checker.TYPE_SCORE, -1L));
	}

	@Test
	public void tariffChangeConfirmedAfterPrompt() {
		checker.changePackage("58元套餐", 3, "10086", "BG58");
		assertEquals("BG58", CheckerTestSupport.lastSent().getText());

		CheckerTestSupport.receiveSms("10086", "您将开通58元套餐业务，确认请回复“是”。");
		assertEquals("是", CheckerTestSupport.lastSent().getText());
		CheckerTestSupport.receiveSms("10086", "您成功开通了58元套餐，次月生效。");

		assertTrue(recorder.results.contains("办理结果|true"));
		assertEquals(0, CheckerTestSupport.lastStatus(checker, "package_change_record"));
		assertTrue(checker.pendingTariffChanges.isEmpty());
	}

	@Test
	public void tariffChangeWithoutReplyTimesOut() {
		checker.changePackage("58元套餐", 3, "10086", "BG58");
		long token = checker.checkStartTimes.get(checker.TYPE_TARIFF_CHANGE);
		TimerTask timeout = checker.pendingMap.get(token);

		timeout.run();

		assertTrue(recorder.results.contains(checker.TYPE_TARIFF_CHANGE + "|更换资费套餐超时,更换资费套餐：58元套餐 超时，请您稍后再试!"));
		assertEquals(-2, CheckerTestSupport.lastStatus(checker, "package_change_record"));
		assertTrue(checker.pendingTariffChanges.isEmpty());
		assertTrue(checker.tariffTimes.isEmpty());
		assertEquals(-1L, (long) checker.checkStartTimes.get(checker.TYPE_TARIFF_CHANGE, -1L));
	}
}
