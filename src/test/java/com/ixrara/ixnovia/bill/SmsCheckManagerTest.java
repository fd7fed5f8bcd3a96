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
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimerTask;

@RunWith(RobolectricTestRunner.class)
@Config(application = IxnoViaApplication.class)
public class SmsCheckManagerTest {

	static class Recorder extends CheckerTestSupport.Recorder {
		@Override
		public void onOrderResult(ContactInfo business, String title, String message, boolean success) {
			results.add(title + "|" + success);
		}
	}

	private SmsCheckManager checker;
	private Recorder recorder;

	@Before
	public void setUp() {
		IxnoViaService service = CheckerTestSupport.startService("sc");
		BaseSmsChecker c = service.checkSms;
		assertTrue(c instanceof SmsCheckManager);
		checker = (SmsCheckManager) c;
		recorder = new Recorder();
		checker.resultListeners.add(recorder);
	}

	@Test
	public void scoreQueryReplyIsStoredAndReported() {
		checker.queryIntegral(1000L, 60000L);
		assertEquals("10086", CheckerTestSupport.lastSent().getDestinationAddress());
		assertEquals("209003", CheckerTestSupport.lastSent().getText());

		CheckerTestSupport.receiveSms("10086", "尊敬的客户，您目前的积分为：5678。");

		assertEquals(5678, recorder.score);
		Calendar now = Calendar.getInstance();
		NoticeInfo notice = checker.dataStore.getMonthNotice(now.get(Calendar.YEAR), now.get(Calendar.MONTH),
				checker.TYPE_SCORE, checker.imsi);
		assertNotNull(notice);
		assertEquals(-1L, (long) checker.checkStartTimes.get(checker.TYPE_SCORE, -1L));
	}

	@Test
	public void packageChangeConfirmedAfterPrompt() {
		checker.changePackage("58元套餐", 3, "10086", "BG58");
		assertEquals("BG58", CheckerTestSupport.lastSent().getText());

		CheckerTestSupport.receiveSms("10086", "您将订购58元套餐，确认办理请回复“1”。");
		assertEquals("1", CheckerTestSupport.lastSent().getText());
		CheckerTestSupport.receiveSms("10086", "您已成功申请转入58元套餐，下月生效。");

		assertTrue(recorder.results.contains("办理结果|true"));
		assertEquals(0, CheckerTestSupport.lastStatus(checker, "package_change_record"));
		assertTrue(checker.packageTasks.isEmpty());
	}

	@Test
	public void orderWithoutReplyTimesOut() {
		ContactInfo biz = new ContactInfo();
		biz.setTitle("流量包10元");
		biz.setUrl("KTLLB10");
		biz.setDescription("10086");
		checker.subscribeBiz(biz, null, 300000L);
		assertEquals("KTLLB10", CheckerTestSupport.lastSent().getText());
		TimerTask timeout = checker.pendingMap.values().iterator().next();

		timeout.run();

		assertTrue(recorder.results.contains("办理业务超时|false"));
		assertTrue(checker.pendingBizs.isEmpty());
		assertTrue(checker.bizTaskKeys.isEmpty());
		int status = -1;
		for (ContactInfo record : checker.dataStore.getBusinessRecords(checker.imsi, biz.getPriority())) {
			if (record.getRank() == biz.getRank()) {
				status = record.getStatus();
			}
		}
		assertEquals(4, status);
	}

	@Test
	public void secondBizListQueryAfterChangedListShowsOnlyTheNewList() {
		final List<String> shown = new ArrayList<String>();
		checker.resultListeners.add(new NoOpResultListener() {
			@Override
			public void onCallUsageUpdated(int total, int free, List items, Date syncTime, List serviceDiff, List subscribeDiff) {
				shown.clear();
				shown.add(Integer.toString(total));
				for (Object item : items) {
					shown.add(((ResultHolder) item).getName());
				}
			}
		});
		checker.queryBizList(0L, 60000L);
		assertEquals("0000", CheckerTestSupport.lastSent().getText());
		CheckerTestSupport.receiveSms("10086", "尊敬的客户，您订购的套餐外包月增值业务有：1.手机报,5元;2.彩铃,3元;回复“业务序号”可退订。");
		assertEquals(Arrays.asList("2", "手机报", "彩铃"), shown);

		checker.queryBizList(0L, 60000L);
		CheckerTestSupport.receiveSms("10086", "尊敬的客户，您订购的套餐外包月增值业务有：1.彩铃,3元;回复“业务序号”可退订。");

		assertEquals(Arrays.asList("1", "彩铃"), shown);
	}
}
