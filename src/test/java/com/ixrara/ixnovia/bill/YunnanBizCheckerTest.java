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
import com.ixrara.ixnovia.model.StatisticsItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

@RunWith(RobolectricTestRunner.class)
@Config(application = IxnoViaApplication.class)
public class YunnanBizCheckerTest {

	private YunnanBizChecker checker;
	private Recorder recorder;

	@Before
	public void setUp() {
		IxnoViaService service = CheckerTestSupport.startService("yn");
		BaseSmsChecker c = service.checkSms;
		assertTrue(c instanceof YunnanBizChecker);
		checker = (YunnanBizChecker) c;
		recorder = new Recorder();
		checker.resultListeners.add(recorder);
	}

	@Test
	public void pointsQueryReplyIsStoredAndReported() {
		checker.queryIntegral(1000L, 60000L);
		assertEquals("10086", CheckerTestSupport.lastSent().getDestinationAddress());
		assertEquals("601", CheckerTestSupport.lastSent().getText());

		CheckerTestSupport.receiveSms("10086", "尊敬的客户，您当前可兑换积分/M值为3579分。");

		assertEquals(3579, recorder.score);
		Calendar now = Calendar.getInstance();
		NoticeInfo notice = checker.dataStore.getMonthNotice(now.get(Calendar.YEAR), now.get(Calendar.MONTH),
				checker.TYPE_POINTS, checker.imsi);
		assertNotNull(notice);
		assertEquals(-1L, (long) checker.checkStartTimes.get(checker.TYPE_POINTS, -1L));
	}

	@Test
	public void packageChangeConfirmedAfterPrompt() {
		checker.changePackage("58元套餐", 3, "10086", "BG58");
		assertEquals("BG58", CheckerTestSupport.lastSent().getText());

		CheckerTestSupport.receiveSms("10086", "您将订购58元套餐，确认办理请回复“1”。");
		assertEquals("1", CheckerTestSupport.lastSent().getText());
		CheckerTestSupport.receiveSms("10086", "您的58元套餐变更受理成功。");

		assertTrue(recorder.results.contains("办理结果|true"));
		assertEquals(0, CheckerTestSupport.lastStatus(checker, "package_change_record"));
		assertTrue(checker.changePackageItems.isEmpty());
	}

	@Test
	public void confirmedPackageChangeWithoutReplyTimesOut() {
		checker.changePackage("58元套餐", 3, "10086", "BG58");
		CheckerTestSupport.receiveSms("10086", "您将订购58元套餐，确认办理请回复“1”。");
		long token = checker.checkStartTimes.get(checker.TYPE_CHANGE_PACKAGE);
		TimerTask timeout = checker.pendingMap.get(token);

		timeout.run();

		assertTrue(recorder.results.contains(checker.TYPE_CHANGE_PACKAGE + "|更换资费套餐超时,更换资费套餐：58元套餐 超时，请您稍后再试!"));
		assertEquals(-2, CheckerTestSupport.lastStatus(checker, "package_change_record"));
		assertTrue(checker.changePackageItems.isEmpty());
		assertTrue(checker.changePackageTimes.isEmpty());
	}

	@Test
	public void wlanUsageWithoutUnitsIsReported() {
		final List<Map> reports = new ArrayList<Map>();
		checker.resultListeners.add(new NoOpResultListener() {
			@Override
			public void onIntegralUpdated(Map items, Date date) {
				reports.add(items);
			}
		});
		checker.queryFreeUsage(0L, 300000L);
		assertEquals("CXYHSY", CheckerTestSupport.lastSent().getText());

		CheckerTestSupport.receiveSms("10086", "您目前生效的资费套餐：套餐内包含WLAN上网100M,已使用:20,剩余:80。");

		assertEquals(1, reports.size());
		StatisticsItem wlan = (StatisticsItem) reports.get(0).get("wlan");
		assertEquals(20, wlan.getUsed().intValue());
		assertEquals(80, wlan.getRemaining().intValue());
	}
}
