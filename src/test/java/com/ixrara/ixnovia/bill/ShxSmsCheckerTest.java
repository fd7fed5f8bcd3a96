package com.ixrara.ixnovia.bill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ixrara.ixnovia.comm.IxnoViaApplication;
import com.ixrara.ixnovia.comm.IxnoViaService;
import com.ixrara.ixnovia.data.BaseSmsChecker;
import com.ixrara.ixnovia.data.NoOpResultListener;
import com.ixrara.ixnovia.model.ContactInfo;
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

@RunWith(RobolectricTestRunner.class)
@Config(application = IxnoViaApplication.class)
public class ShxSmsCheckerTest {

	static class Recorder extends NoOpResultListener {
		final List<String> results = new ArrayList<String>();
		double balance = -1;

		@Override
		public void onNetUsageUpdated(double used, double remain, List items, Date syncTime) {
			balance = remain;
		}

		@Override
		public void onOrderResult(ContactInfo business, String title, String message, boolean success) {
			results.add(title + "|" + success);
		}
	}

	private ShxSmsChecker checker;
	private Recorder recorder;

	@Before
	public void setUp() {
		IxnoViaService service = CheckerTestSupport.startService("shx");
		BaseSmsChecker c = service.checkSms;
		assertTrue(c instanceof ShxSmsChecker);
		checker = (ShxSmsChecker) c;
		recorder = new Recorder();
		checker.resultListeners.add(recorder);
	}

	@Test
	public void balanceQueryReplyIsStoredAndReported() {
		checker.queryBalance(1000L, 60000L);
		ShadowSmsManager.TextSmsParams sent = CheckerTestSupport.lastSent();
		assertEquals("10086", sent.getDestinationAddress());
		assertEquals("161", sent.getText());

		CheckerTestSupport.receiveSms("10086", "您的预存款余额35.60元，本账期累计消费12.40元。");

		assertEquals(35.6, recorder.balance, 0.001);
		Calendar now = Calendar.getInstance();
		NoticeInfo notice = checker.dataStore.getMonthNotice(now.get(Calendar.YEAR), now.get(Calendar.MONTH),
				checker.typeBalance, checker.imsi);
		assertNotNull(notice);
		assertTrue(notice.getContent().contains("35.60"));
		assertEquals(-1L, (long) checker.checkStartTimes.get(checker.typeBalance, -1L));
	}

	@Test
	public void orderConfirmedBySuccessReply() {
		ContactInfo biz = order();
		checker.subscribeBiz(biz, null, 300000L);
		assertEquals("KTLLB10", CheckerTestSupport.lastSent().getText());

		CheckerTestSupport.receiveSms("10086", "尊敬的客户，您已成功订购流量包10元，次月生效。");

		assertTrue(recorder.results.contains("办理结果|true"));
		assertEquals(0, status(biz));
		assertTrue(checker.handleTasks.isEmpty());
	}

	@Test
	public void orderWithoutReplyTimesOut() {
		ContactInfo biz = order();
		checker.subscribeBiz(biz, null, 300000L);
		TimerTask timeout = checker.pendingMap.values().iterator().next();

		timeout.run();

		assertTrue(recorder.results.contains("办理业务超时|false"));
		assertEquals(4, status(biz));
		assertTrue(checker.handleTasks.isEmpty());
	}

	private static ContactInfo order() {
		ContactInfo biz = new ContactInfo();
		biz.setTitle("流量包10元");
		biz.setUrl("KTLLB10");
		biz.setDescription("10086");
		biz.setStatus(0);
		return biz;
	}

	private int status(ContactInfo biz) {
		for (ContactInfo record : checker.dataStore.getBusinessRecords(checker.imsi, biz.getPriority())) {
			if (record.getRank() == biz.getRank()) {
				return record.getStatus();
			}
		}
		throw new AssertionError("no business record " + biz.getRank());
	}
}
