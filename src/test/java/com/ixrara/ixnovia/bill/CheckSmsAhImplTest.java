package com.ixrara.ixnovia.bill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ixrara.ixnovia.comm.IxnoViaApplication;
import com.ixrara.ixnovia.comm.IxnoViaService;
import com.ixrara.ixnovia.data.BaseSmsChecker;
import com.ixrara.ixnovia.data.NoOpResultListener;
import com.ixrara.ixnovia.model.ContactInfo;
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

/** The Anhui checker as the service runs it for a SIM whose province is "ah". */
@RunWith(RobolectricTestRunner.class)
@Config(application = IxnoViaApplication.class)
public class CheckSmsAhImplTest {

	private BaseSmsChecker checker;
	private final List<String> calls = new ArrayList<String>();
	private final List<String> messages = new ArrayList<String>();

	@Before
	public void setUp() {
		IxnoViaService service = CheckerTestSupport.startService("ah");
		checker = service.checkSms;
		assertTrue(checker instanceof CheckSmsAhImpl);
		checker.resultListeners.add(new NoOpResultListener() {
			@Override
			public void onNetUsageUpdated(double used, double remain, List items, Date syncTime) {
				calls.add("usage " + used + " " + remain + " " + items.size());
			}

			@Override
			public void onOrderResult(ContactInfo business, String title, String message, boolean success) {
				calls.add("order " + business.getTitle() + " " + title + " " + success);
				messages.add(message);
			}
		});
	}

	@Test
	public void balanceQueryGoesTo10086AndItsReplyIsStoredAndReported() {
		checker.queryBalance(0L, 300000L);
		assertEquals("10086", CheckerTestSupport.lastSent().getDestinationAddress());
		assertEquals("301", CheckerTestSupport.lastSent().getText());

		CheckerTestSupport.receiveSms("10086", "您当前已用话费12.50元，账户余额88.00元。");

		assertEquals("usage 12.5 88.0 1", calls.get(calls.size() - 1));
		Calendar now = Calendar.getInstance();
		NoticeInfo notice = checker.dataStore.getMonthNotice(now.get(Calendar.YEAR), now.get(Calendar.MONTH), 1,
				checker.imsi);
		assertNotNull(notice);
		assertTrue(notice.getContent().startsWith("您当前已用话费"));
	}

	@Test
	public void businessOpenedBySmsIsConfirmedStoredAndReported() {
		checker.subscribeBiz(business(), null, 300000L);
		assertEquals("10086", CheckerTestSupport.lastSent().getDestinationAddress());
		assertEquals("KTLLB", CheckerTestSupport.lastSent().getText());

		CheckerTestSupport.receiveSms("10086", "尊敬的客户，您已成功订购流量包业务。");

		assertEquals("order 流量包 办理结果 true", calls.get(calls.size() - 1));
		assertEquals(0, checker.dataStore.getBusinessRecords(checker.imsi, 1).get(0).getStatus());
	}

	@Test
	public void businessWithoutReplyTimesOut() {
		checker.subscribeBiz(business(), null, 300000L);
		TimerTask timeout = checker.pendingMap.values().iterator().next();
		assertTrue(timeout instanceof DealTimeoutTask);

		timeout.run();

		assertEquals("order 流量包 办理业务超时 false", calls.get(calls.size() - 1));
		assertEquals(4, checker.dataStore.getBusinessRecords(checker.imsi, 1).get(0).getStatus());
		// The business is no longer in progress, so another one may be opened.
		messages.clear();
		checker.subscribeBiz(business(), null, 300000L);
		assertTrue(messages.get(0).contains("系统已为您提交开通流量包"));
	}

	@Test
	public void monthBillWithAnItemWithoutAmountIsReported() {
		final List<List> bills = new ArrayList<List>();
		checker.resultListeners.add(new NoOpResultListener() {
			@Override
			public void onCallDetailsUpdated(int year, int month, List items, Date syncTime) {
				bills.add(items);
			}
		});
		Calendar last = Calendar.getInstance();
		last.set(Calendar.DAY_OF_MONTH, 1);
		last.add(Calendar.MONTH, -1);
		checker.queryMonthBill(last.get(Calendar.YEAR), last.get(Calendar.MONTH), 300000L);
		assertEquals("3041", CheckerTestSupport.lastSent().getText());

		CheckerTestSupport.receiveSms("10086",
				"您本期明细账单如下：费用合计68.00元，其中，套餐费50.00元，来电显示免费。详单请登陆安徽移动网上营业厅查询。");

		assertEquals(1, bills.size());
		assertEquals(3, bills.get(0).size());
		assertEquals("来电显示免费", ((ResultHolder) bills.get(0).get(2)).getName());
	}

	private static ContactInfo business() {
		ContactInfo biz = new ContactInfo();
		biz.setTitle("流量包");
		biz.setUrl("KTLLB");
		biz.setDescription("10086");
		biz.setStatus(0);
		biz.setPriority(1);
		biz.setLevel(3);
		return biz;
	}
}
