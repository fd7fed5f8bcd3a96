package com.ixrara.ixnovia.bill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixrara.ixnovia.comm.IxnoViaApplication;
import com.ixrara.ixnovia.comm.IxnoViaService;
import com.ixrara.ixnovia.data.BaseSmsChecker;
import com.ixrara.ixnovia.data.NoOpResultListener;
import com.ixrara.ixnovia.model.ContactInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

@RunWith(RobolectricTestRunner.class)
@Config(application = IxnoViaApplication.class)
public class HunanBusinessCheckerTest {

	private BaseSmsChecker checker;
	private final List<String> told = new ArrayList<String>();

	@Before
	public void setUp() {
		IxnoViaService service = CheckerTestSupport.startService("hun");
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
		});
	}

	@Test
	public void pointsQueryGoesTo10086AndTheReplyReachesTheListener() {
		assertTrue(checker instanceof HunanBusinessChecker);
		checker.queryIntegral(0L, 60000L);
		ShadowSmsManager.TextSmsParams sent = CheckerTestSupport.lastSent();
		assertEquals("10086", sent.getDestinationAddress());
		assertEquals("108001", sent.getText());

		CheckerTestSupport.receiveSms("10086", "尊敬的客户，您的积分为1234分，感谢您的支持。");

		assertEquals("[score 1234]", told.toString());
		assertEquals(1, CheckerTestSupport.count(checker, "notice", "type = 6"));
	}

	@Test
	public void packageChangeIsConfirmedAndStoredAsDone() {
		checker.changePackage("动感地带88元套餐", 3, "10086", "BGTC88");
		assertEquals("BGTC88", CheckerTestSupport.lastSent().getText());

		CheckerTestSupport.receiveSms("10086", "您将订购动感地带88元套餐，下月1号生效，回复是确认。");
		assertEquals("是", CheckerTestSupport.lastSent().getText());
		CheckerTestSupport.receiveSms("10086", "您已成功开通动感地带88元套餐，下月1号生效。");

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
	public void unsubscribePromptWithoutKnownReplyEndsTheCancelAsFailed() {
		final List<String> cancel = new ArrayList<String>();
		checker.resultListeners.add(new NoOpResultListener() {
			@Override
			public void onCancelResult(ContactInfo business, String title, String message, boolean success) {
				cancel.add(title + "|" + success);
			}
		});
		checker.unsubscribeBiz("彩铃", 2, 300000L);
		CheckerTestSupport.receiveSms("10086", "尊敬的客户，您订购的套餐外包月增值业务有以下业务：1、手机报，5元；2、彩铃，3元；回复“业务序号”可退订。");
		assertEquals("2", CheckerTestSupport.lastSent().getText());

		CheckerTestSupport.receiveSms("10086", "您将申请取消彩铃业务，确认请回复Y。");

		assertEquals("办理结果|false", cancel.get(cancel.size() - 1));
		assertEquals(1, CheckerTestSupport.count(checker, "business_record", "status = 3"));
	}
}
