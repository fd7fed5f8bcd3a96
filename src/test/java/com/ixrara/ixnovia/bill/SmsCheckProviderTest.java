package com.ixrara.ixnovia.bill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ixrara.ixnovia.bill.CheckerTestSupport.Recorder;
import com.ixrara.ixnovia.comm.IxnoViaApplication;
import com.ixrara.ixnovia.comm.IxnoViaService;
import com.ixrara.ixnovia.data.BaseSmsChecker;
import com.ixrara.ixnovia.model.ContactInfo;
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
public class SmsCheckProviderTest {

	private SmsCheckProvider checker;
	private Recorder recorder;

	@Before
	public void setUp() {
		IxnoViaService service = CheckerTestSupport.startService("hlj");
		BaseSmsChecker c = service.checkSms;
		assertTrue(c instanceof SmsCheckProvider);
		checker = (SmsCheckProvider) c;
		recorder = new Recorder();
		checker.resultListeners.add(recorder);
	}

	@Test
	public void scoreQueryReplyIsStoredAndReported() {
		checker.queryIntegral(1000L, 60000L);
		assertEquals("10086", CheckerTestSupport.lastSent().getDestinationAddress());
		assertEquals("108001", CheckerTestSupport.lastSent().getText());

		CheckerTestSupport.receiveSms("10086", "尊敬的客户，您当前可兑换积分为8765，感谢您的支持。");

		assertEquals(8765, recorder.score);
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

		CheckerTestSupport.receiveSms("10086", "您将办理的主套餐为58元套餐，确认办理请回复“1”。");
		assertEquals("1", CheckerTestSupport.lastSent().getText());
		CheckerTestSupport.receiveSms("10086", "您的新主资费变更成功，次月生效。");

		assertTrue(recorder.results.contains("办理结果|true"));
		assertEquals(0, CheckerTestSupport.lastStatus(checker, "package_change_record"));
		assertTrue(checker.tariffChanges.isEmpty());
	}

	@Test
	public void subscribePromptAskingForPlainOneIsAnswered() {
		ContactInfo biz = new ContactInfo();
		biz.setTitle("流量加油包10元");
		biz.setUrl("KTJYB10");
		biz.setDescription("10086");
		checker.subscribeBiz(biz, "10086", 300000L);
		assertEquals("KTJYB10", CheckerTestSupport.lastSent().getText());

		CheckerTestSupport.receiveSms("10086", "您将订购流量加油包10元，确认订购请回复1。");

		assertEquals("1", CheckerTestSupport.lastSent().getText());
	}

	@Test
	public void exchangeWithoutReplyTimesOut() {
		checker.exchangeIntegral("话费10元", 12, "10658999", "DH12", 300000L);
		assertEquals("DH12", CheckerTestSupport.lastSent().getText());
		long token = checker.checkStartTimes.get(checker.TYPE_EXCHANGE);
		TimerTask timeout = checker.pendingMap.get(token);

		timeout.run();

		assertTrue(recorder.results.contains(checker.TYPE_EXCHANGE + "|兑换积分礼品超时,积分礼品：话费10元 兑换超时，请您稍后再试!"));
		assertTrue(checker.exchangeTasks.isEmpty());
		assertTrue(checker.exchangeTimes.isEmpty());
		assertTrue(checker.exchangeTargetTimes.isEmpty());
		assertEquals(-2, CheckerTestSupport.lastStatus(checker, "exchange_record"));
	}
}
