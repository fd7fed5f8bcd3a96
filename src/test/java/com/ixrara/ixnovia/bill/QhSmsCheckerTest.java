package com.ixrara.ixnovia.bill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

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
public class QhSmsCheckerTest {

	private QhSmsChecker checker;
	private Recorder recorder;

	@Before
	public void setUp() {
		IxnoViaService service = CheckerTestSupport.startService("qh");
		BaseSmsChecker c = service.checkSms;
		assertTrue(c instanceof QhSmsChecker);
		checker = (QhSmsChecker) c;
		recorder = new Recorder();
		checker.resultListeners.add(recorder);
	}

	@Test
	public void scoreQueryReplyIsStoredAndReported() {
		checker.queryIntegral(1000L, 60000L);
		assertEquals("10086", CheckerTestSupport.lastSent().getDestinationAddress());
		assertEquals("CXJF", CheckerTestSupport.lastSent().getText());

		CheckerTestSupport.receiveSms("10086", "尊敬的客户，您目前的积分为4321，感谢您的支持。");

		assertEquals(4321, recorder.score);
		Calendar now = Calendar.getInstance();
		NoticeInfo notice = checker.dataStore.getMonthNotice(now.get(Calendar.YEAR), now.get(Calendar.MONTH),
				checker.typeScore, checker.imsi);
		assertNotNull(notice);
		assertEquals(-1L, (long) checker.checkStartTimes.get(checker.typeScore, -1L));
	}

	@Test
	public void packageChangeConfirmedAfterPrompt() {
		checker.changePackage("58元套餐", 3, "10086", "BG58");
		assertEquals("BG58", CheckerTestSupport.lastSent().getText());

		CheckerTestSupport.receiveSms("10086", "您将办理58元套餐，确认开通请回复“1”。");
		assertEquals("1", CheckerTestSupport.lastSent().getText());
		CheckerTestSupport.receiveSms("10086", "已成功为您办理58元套餐，次月生效。");

		assertTrue(recorder.results.contains("办理结果|true"));
		assertEquals(0, CheckerTestSupport.lastStatus(checker, "package_change_record"));
		assertTrue(checker.packageTasks.isEmpty());
	}

	@Test
	public void unsubscribeWithoutListReplyTimesOut() {
		checker.unsubscribeBiz("彩铃", 2, 300000L);
		assertEquals("0000", CheckerTestSupport.lastSent().getText());
		long token = checker.checkStartTimes.get(checker.typeValueAdded);
		TimerTask timeout = checker.pendingMap.get(token);

		timeout.run();

		assertTrue(recorder.results.contains(checker.typeValueAdded + "|退订业务超时,业务：彩铃 退订不成功，请您稍后再试!"));
		assertTrue(checker.unsubscribeTasks.isEmpty());
		assertTrue(checker.unsubscribeStartTimes.isEmpty());
		assertEquals(-2, taskStatus(token));
	}

	private int taskStatus(long token) {
		Cursor cursor = checker.dataStore.getReadableDatabase().rawQuery(
				"SELECT status FROM task_record WHERE exit_time = ?", new String[] { String.valueOf(token) });
		try {
			assertTrue(cursor.moveToFirst());
			return cursor.getInt(0);
		} finally {
			cursor.close();
		}
	}
}
