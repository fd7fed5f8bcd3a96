package com.ixnovia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrara.ixnovia.data.ResultListener;
import com.ixrara.ixnovia.widget.ApiClient;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The points screen from the home item: the goods the points pay for, a good's own detail, an
 * exchange refused for too few points, a detail the server cannot give, and the lists' further
 * pages.
 */
@RunWith(RobolectricTestRunner.class)
public class PointsExchangeTest {

	private ScreenTestSupport support;

	@Before
	public void setUp() throws Exception {
		support = new ScreenTestSupport();
		support.startMain();
	}

	@After
	public void tearDown() {
		support.stop();
	}

	/** The points as the province checker reports them from the carrier's reply. */
	private void reportPoints(int points) {
		for (ResultListener listener : support.main.getService().checkSms.resultListeners) {
			listener.onMessageCountUpdated(points);
		}
		ScreenTestSupport.idle();
	}

	@Test
	public void goodOpensItsOwnDetailAndTooFewPointsAreRefused() throws Exception {
		((HomeFragment) support.current()).rootView.findViewById(R.id.linearLayout_home_item_integral).performClick();
		ScreenTestSupport.waitFor("points screen", () -> support.current() instanceof IntegralExchangeFragment);
		IntegralExchangeFragment points = (IntegralExchangeFragment) support.current();
		// The records under "my points": what came in and what went to an exchange.
		android.view.ViewGroup records = (android.view.ViewGroup) points.rootView.findViewById(R.id.record_content);
		ScreenTestSupport.waitFor("records", () -> records.getChildCount() == 3);
		assertNotNull(ScreenTestSupport.findText(records.getChildAt(2), "兑换"));
		reportPoints(1200);
		assertEquals("1200", ((TextView) points.rootView.findViewById(R.id.integral)).getText().toString());
		ScreenTestSupport.waitFor("goods", () -> points.exchangeList.size() > 0 && points.rankList.size() > 0);
		// Only what 1200 points pay for: 100M of data and the 10 yuan top-up.
		assertEquals(2, points.exchangeList.size());
		assertEquals(301, ((Map) points.exchangeList.get(1)).get("id"));

		ListView list = (ListView) points.rootView.findViewById(R.id.integral_list);
		list.performItemClick(null, 1, 1);
		ScreenTestSupport.waitFor("detail", () -> support.current() instanceof IntegralDetailFragment
				&& ((IntegralDetailFragment) support.current()).cache.get("id") != null);
		IntegralDetailFragment detail = (IntegralDetailFragment) support.current();
		ScreenTestSupport.waitFor("detail shown", () -> "话费10元".equals(
				((TextView) detail.rootView.findViewById(R.id.integral_name)).getText().toString()));
		assertEquals("1000", ((TextView) detail.rootView.findViewById(R.id.use_integral)).getText().toString());

		// A dearer good from the ranking: 1200 points are too few.
		support.main.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
		ScreenTestSupport.waitFor("back to points", () -> support.current() instanceof IntegralExchangeFragment);
		IntegralExchangeFragment again = (IntegralExchangeFragment) support.current();
		again.rootView.findViewById(R.id.exchange_rank).performClick();
		reportPoints(1200);
		ListView rank = (ListView) again.rootView.findViewById(R.id.integral_rank);
		int dear = -1;
		for (int i = 0; i < again.rankList.size(); i++) {
			if ((Integer) ((Map) again.rankList.get(i)).get("integrals") > 1200) {
				dear = i;
			}
		}
		Map good = (Map) again.rankList.get(dear);
		rank.performItemClick(null, dear, 0);
		ScreenTestSupport.waitFor("dear detail", () -> support.current() instanceof IntegralDetailFragment
				&& good.get("id").equals(((IntegralDetailFragment) support.current()).cache.get("id")));
		IntegralDetailFragment dearDetail = (IntegralDetailFragment) support.current();
		reportPoints(1200);
		dearDetail.rootView.findViewById(R.id.textView_integral_exchange).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull(ScreenTestSupport.findText(dialog.getWindow().getDecorView(), "您的积分为1200分，不能" + good.get("name")));
	}

	@Test
	public void aDetailThatCannotBeFetchedLeavesNoLoadingView() throws Exception {
		((HomeFragment) support.current()).rootView.findViewById(R.id.linearLayout_home_item_integral).performClick();
		ScreenTestSupport.waitFor("points screen", () -> support.current() instanceof IntegralExchangeFragment);
		IntegralExchangeFragment points = (IntegralExchangeFragment) support.current();
		reportPoints(1200);
		ScreenTestSupport.waitFor("goods", () -> points.exchangeList.size() > 0);
		((ListView) points.rootView.findViewById(R.id.integral_list)).performItemClick(null, 1, 1);
		ScreenTestSupport.waitFor("detail", () -> support.current() instanceof IntegralDetailFragment);
		IntegralDetailFragment detail = (IntegralDetailFragment) support.current();
		ScreenTestSupport.waitFor("detail shown", () -> "话费10元".equals(
				((TextView) detail.rootView.findViewById(R.id.integral_name)).getText().toString()));

		// The server is out of reach when the user refreshes the detail.
		System.setProperty(ApiClient.SERVER_PROPERTY, "http://127.0.0.1:1");
		detail.rootView.findViewById(R.id.imageView_top_refresh).performClick();
		ScreenTestSupport.waitFor("load error", () -> "数据获取异常".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, ((ViewGroup) detail.rootView.findViewById(R.id.linearLayout_waitting)).getChildCount());
	}

	/** The user scrolls the list until its last row shows and lets go, as the list reports it. */
	private static void scrollToEnd(ListView list, int rows) {
		AbsListView.OnScrollListener listener = shadowOf(list).getOnScrollListener();
		listener.onScroll(list, 0, rows, rows);
		listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	@Test
	public void eachScrollToTheEndLoadsTheNextPage() throws Exception {
		((HomeFragment) support.current()).rootView.findViewById(R.id.linearLayout_home_item_integral).performClick();
		ScreenTestSupport.waitFor("points screen", () -> support.current() instanceof IntegralExchangeFragment);
		IntegralExchangeFragment points = (IntegralExchangeFragment) support.current();
		// One good a page, so the four goods come in over four pages.
		points.pageSize = 1;
		reportPoints(5000);
		ScreenTestSupport.waitFor("first pages", () -> points.exchangeList.size() == 1 && points.rankList.size() == 1);

		ListView goods = (ListView) points.rootView.findViewById(R.id.integral_list);
		scrollToEnd(goods, 1);
		ScreenTestSupport.waitFor("goods page 2", () -> points.exchangeList.size() == 2);
		scrollToEnd(goods, 2);
		ScreenTestSupport.waitFor("goods page 3", () -> points.exchangeList.size() == 3);

		ListView rank = (ListView) points.rootView.findViewById(R.id.integral_rank);
		scrollToEnd(rank, 1);
		ScreenTestSupport.waitFor("rank page 2", () -> points.rankList.size() == 2);
		scrollToEnd(rank, 2);
		ScreenTestSupport.waitFor("rank page 3", () -> points.rankList.size() == 3);
	}
}
