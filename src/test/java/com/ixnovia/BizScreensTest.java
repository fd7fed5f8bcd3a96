package com.ixnovia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ViewFlipper;

import com.ixrara.ixnovia.data.ResultListener;
import com.ixrara.ixnovia.model.ResultHolder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The business screens reached from the home screen: the businesses in use, the recommended packs
 * by category, and opening and cancelling a business through the checker.
 */
@RunWith(RobolectricTestRunner.class)
public class BizScreensTest {

	private ScreenTestSupport s;
	private ScreenTestSupport.RecordingChecker checker;

	@Before
	public void setUp() throws Exception {
		s = new ScreenTestSupport();
		checker = s.useRecordingChecker("hun", "0731");
		s.startMain();
		s.settle();
		s.click(s.current().getView().findViewById(R.id.linearLayout_home_item_biz));
		assertTrue(s.current() instanceof BizFragment);
	}

	@After
	public void tearDown() {
		s.stop();
	}

	@Test
	public void recommendedPacksOfTheProvinceAndCityShowByCategory() {
		s.click(s.current().getView().findViewById(R.id.linearLayout_biz_tippack));
		assertTrue(s.current() instanceof BizListFragment);
		View list = s.current().getView();
		// Hunan's pack for every city, not Guizhou's; Changsha's own SMS pack.
		assertEquals("[流量包10元, 10.0元/月, 每月10元，含100M国内通用流量，当月有效。, 开通]",
				ScreenTestSupport.texts(list.findViewById(R.id.linearLayout_net_tip_pack)).toString());
		assertTrue(list.findViewById(R.id.linearLayout_net_tip_pack).isShown());

		s.click(list.findViewById(R.id.radioButton_biz_sms));
		assertEquals(2, ((ViewFlipper) list.findViewById(R.id.viewFlipper_biz_list)).getDisplayedChild());
		assertTrue(list.findViewById(R.id.linearLayout_sms_tip_pack).isShown());
		assertFalse(list.findViewById(R.id.linearLayout_net_tip_pack).isShown());
		assertTrue(ScreenTestSupport.texts(list.findViewById(R.id.linearLayout_sms_tip_pack)).contains("短信包5元"));
	}

	@Test
	public void aPackOpenedWithTheNumberReachesTheChecker() {
		s.click(s.current().getView().findViewById(R.id.linearLayout_biz_tippack));
		View pack = ((ViewGroup) s.current().getView().findViewById(R.id.linearLayout_net_tip_pack)).getChildAt(0);
		s.click(pack.findViewById(R.id.button_sms_pack_item_open));

		// No number is saved for the SIM: the dialog asks for it.
		Dialog dialog = ScreenTestSupport.latestDialog();
		assertTrue(dialog.isShowing());
		((EditText) dialog.findViewById(R.id.editText_sms_proxy_dialog_mobile)).setText("13800000000");
		s.click(dialog.findViewById(R.id.button_sms_proxy_dialog_open));
		assertFalse(dialog.isShowing());
		assertEquals("[open 流量包10元 13800000000]", checker.requests.toString());
	}

	/** The checker's reply to the business query: the ring tone business in its list. */
	private View ringRow() {
		ResultHolder ring = new ResultHolder();
		ring.setName("彩铃");
		ring.setValue(5.0);
		List<ResultHolder> listed = new ArrayList<ResultHolder>();
		listed.add(ring);
		for (ResultListener listener : checker.resultListeners) {
			listener.onCallUsageUpdated(1, 0, listed, new Date(), new ArrayList(), new ArrayList());
		}
		s.settle();
		return ((ViewGroup) s.current().getView().findViewById(R.id.linearLayout_biz_pack)).getChildAt(0);
	}

	@Test
	public void aBusinessInUseIsCancelledThroughTheChecker() {
		checker.inUse.add("彩铃");
		View row = ringRow();
		assertEquals("[详情, 5.0元/月, 彩铃]", ScreenTestSupport.texts(row).toString());

		s.click(row.findViewById(R.id.button_biz_item_detail));
		assertTrue(s.current() instanceof BizViewFragment);
		Button exit = (Button) s.current().getView().findViewById(R.id.button_biz_exit_btn);
		assertEquals("退订", exit.getText().toString());
		s.click(exit);
		Dialog dialog = ScreenTestSupport.latestDialog();
		assertTrue(ScreenTestSupport.texts(dialog.getWindow().getDecorView()).contains("是否退订业务：彩铃"));
		s.click(dialog.findViewById(R.id.button_sms_submit_dialog_confirm));
		assertEquals("[cancel 彩铃]", checker.requests.toString());
	}

	@Test
	public void aPriceWithOtherTextStillListsTheBusinesses() {
		ResultHolder ring = new ResultHolder();
		ring.setName("彩铃");
		ring.setValue(5.0);
		ResultHolder caller = new ResultHolder();
		caller.setName("来电显示");
		caller.setValue("免费");
		List<ResultHolder> listed = new ArrayList<ResultHolder>();
		listed.add(caller);
		listed.add(ring);
		for (ResultListener listener : checker.resultListeners) {
			listener.onCallUsageUpdated(2, 0, listed, new Date(), new ArrayList(), new ArrayList());
		}
		s.settle();
		ViewGroup pack = (ViewGroup) s.current().getView().findViewById(R.id.linearLayout_biz_pack);
		assertEquals("[详情, 5.0元/月, 彩铃]", ScreenTestSupport.texts(pack.getChildAt(0)).toString());
		assertEquals("[详情, 0.0元/月, 来电显示]", ScreenTestSupport.texts(pack.getChildAt(1)).toString());
	}

	@Test
	public void aRecommendedBusinessOpensItsDetail() {
		// Not in use: the detail offers it and recommends others of the province.
		s.click(ringRow().findViewById(R.id.button_biz_item_detail));
		View detail = s.current().getView();
		assertEquals("立即开通", ((Button) detail.findViewById(R.id.button_biz_exit_btn)).getText().toString());
		ViewGroup recommended = (ViewGroup) detail.findViewById(R.id.recommend_biz_list);
		View first = recommended.getChildAt(0);
		String title = ((android.widget.TextView) first.findViewById(R.id.biz_view_item_title)).getText().toString();
		assertFalse(title, "彩铃".equals(title));

		s.click(first);
		assertTrue(s.current() instanceof BizViewFragment);
		assertEquals(title, ((android.widget.TextView) s.current().getView().findViewById(R.id.linearLayout_biz_view_title))
				.getText().toString());
	}

	@Test
	public void aCheckerWithoutProvinceRecommendsThoseOfTheSavedProvince() {
		View ring = ringRow();
		// The checker knows no province; the province saved by the choose screen (Hunan) is used.
		s.service.checkSms = new ScreenTestSupport.RecordingChecker(s.service, null);
		s.click(ring.findViewById(R.id.button_biz_item_detail));
		ViewGroup recommended = (ViewGroup) s.current().getView().findViewById(R.id.recommend_biz_list);
		assertEquals("[流量包10元, 10元100M国内流量, 短信包5元, 5元200条短信]",
				ScreenTestSupport.texts(recommended).toString());
	}
}
