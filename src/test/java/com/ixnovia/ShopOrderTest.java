package com.ixnovia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrara.ixnovia.widget.ApiClient;

import java.util.ArrayList;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The phone shop as a user goes through it: a brand's list, a phone's detail, the order form, and
 * the purchase records in the growth zone.
 */
@RunWith(RobolectricTestRunner.class)
public class ShopOrderTest {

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

	/** The shop, as the order screen opens it after an order, with its brands shown. */
	private MobileShopFragment openBrands() throws Exception {
		((BaseFragment) support.current()).switchFragment(new MobileShopFragment(), false);
		ScreenTestSupport.waitFor("shop", () -> support.current() instanceof MobileShopFragment);
		MobileShopFragment shop = (MobileShopFragment) support.current();
		shop.rootView.findViewById(R.id.shop_brand).performClick();
		View brands = shop.brandView.findViewById(R.id.brand_column1);
		ScreenTestSupport.waitFor("brands", () -> ScreenTestSupport.findText(brands, "中兴") != null);
		return shop;
	}

	@Test
	public void phoneFromABrandListIsOrderedAndShowsInTheRecords() throws Exception {
		MobileShopFragment shop = openBrands();
		View brands = shop.brandView.findViewById(R.id.brand_column1);
		assertEquals(View.VISIBLE, shop.brandView.getVisibility());
		((View) ScreenTestSupport.findText(brands, "中兴").getParent()).performClick();

		ScreenTestSupport.waitFor("brand list", () -> support.current() instanceof MobileShopListFragment
				&& ((MobileShopListFragment) support.current()).items.size() > 0);
		MobileShopListFragment list = (MobileShopListFragment) support.current();
		assertEquals(1, list.items.size());
		assertEquals(402, ((Map) list.items.get(0)).get("id"));
		ListView listView = (ListView) list.rootView.findViewById(R.id.mobile_list);
		listView.performItemClick(null, 0, 0);

		ScreenTestSupport.waitFor("detail", () -> support.current() instanceof MobileDetailFragment
				&& ((MobileDetailFragment) support.current()).cache.get("name") != null);
		MobileDetailFragment detail = (MobileDetailFragment) support.current();
		ScreenTestSupport.waitFor("colours", () -> ((ViewGroup) detail.dialogView.findViewById(R.id.mobile_colors)).getChildCount() > 0);
		assertEquals("中兴 U930", ((TextView) detail.rootView.findViewById(R.id.mobile_name)).getText().toString());
		// A colour and the bare phone, then buy.
		detail.rootView.findViewById(R.id.choose_mobile).performClick();
		((ViewGroup) detail.dialogView.findViewById(R.id.mobile_colors)).getChildAt(0).findViewById(R.id.color_name).performClick();
		detail.dialogView.findViewById(R.id.bare_phone).performClick();
		ScreenTestSupport.idle();
		detail.rootView.findViewById(R.id.detail_bottom_submit).performClick();
		ScreenTestSupport.waitFor("order form", () -> support.current() instanceof MobileOrderFragment);
		MobileOrderFragment order = (MobileOrderFragment) support.current();
		assertEquals("中兴 U930", ((TextView) order.rootView.findViewById(R.id.mobile_name)).getText().toString());

		// Without a receiver the order is refused.
		order.rootView.findViewById(R.id.bottom_submit).performClick();
		assertEquals("请填写收货人信息", ShadowToast.getTextOfLatestToast());
		assertNull(order.orderId);

		order.rootView.findViewById(R.id.linearLayout_order_address).performClick();
		View form = order.dialog.findViewById(R.id.editText_mobile_name).getRootView();
		((EditText) form.findViewById(R.id.editText_mobile_name)).setText("张三");
		((EditText) form.findViewById(R.id.editText_mobile_phoneNum)).setText("13800000000");
		((EditText) form.findViewById(R.id.editText_mobile_address)).setText("长沙市岳麓区1号");
		form.findViewById(R.id.bottom_submit).performClick();
		assertEquals("张三", ((TextView) order.rootView.findViewById(R.id.receiver_name)).getText().toString());
		order.rootView.findViewById(R.id.bottom_submit).performClick();
		ScreenTestSupport.waitFor("order sent", () -> order.confirmed != null);
		assertTrue(order.orderId, order.confirmed);

		// The records, reached from the growth zone in the sliding menu.
		support.main.findViewById(R.id.linearLayout_menu_growth_zone).performClick();
		ScreenTestSupport.waitFor("growth zone", () -> support.current() instanceof GrowthZoneFragment);
		((GrowthZoneFragment) support.current()).rootView.findViewById(R.id.linearLayout_growth_zone_buy).performClick();
		ScreenTestSupport.waitFor("records", () -> support.current() instanceof MobileRecordFragment
				&& ScreenTestSupport.findText(((BaseFragment) support.current()).rootView, "中兴 U930") != null);
		LinearLayout records = (LinearLayout) ((BaseFragment) support.current()).rootView.findViewById(R.id.linearLayout_mobile_record_list);
		assertNotNull(ScreenTestSupport.findText(records, "订单状态: 未确认"));
		assertNotNull(ScreenTestSupport.findText(records, "数量: 1"));
		// The order's own page, with the receiver.
		records.getChildAt(0).findViewById(R.id.linearLayout_mobile_record_item).performClick();
		ScreenTestSupport.waitFor("order page", () -> support.current() instanceof MobileRecordViewFragment
				&& ScreenTestSupport.findText(((BaseFragment) support.current()).rootView, "收件人姓名: 张三") != null);
		View page = ((BaseFragment) support.current()).rootView;
		assertNotNull(ScreenTestSupport.findText(page, "颜色: 白色"));
		assertNotNull(ScreenTestSupport.findText(page, "收件人地址: 长沙市岳麓区1号"));
	}

	@Test
	public void aNinthBrandShowsByNameInTheThirdColumn() throws Exception {
		((BaseFragment) support.current()).switchFragment(new MobileShopFragment(), false);
		ScreenTestSupport.waitFor("shop", () -> support.current() instanceof MobileShopFragment);
		MobileShopFragment shop = (MobileShopFragment) support.current();
		// Nine brands: the first eight fill columns one and two, the ninth goes to column three.
		shop.handler8 = new ApiClient() {
			@Override
			public String fetchBrandList(int limit) {
				return "{\"data\":[{\"id\":1,\"name\":\"华为\"},{\"id\":2,\"name\":\"中兴\"},{\"id\":3,\"name\":\"小米\"},"
						+ "{\"id\":4,\"name\":\"联想\"},{\"id\":5,\"name\":\"酷派\"},{\"id\":6,\"name\":\"魅族\"},"
						+ "{\"id\":7,\"name\":\"三星\"},{\"id\":8,\"name\":\"索尼\"},{\"id\":9,\"name\":\"诺基亚\"}]}";
			}
		};
		shop.loadBrands(shop.brandView, new ArrayList());
		View column3 = shop.brandView.findViewById(R.id.brand_column3);
		ScreenTestSupport.waitFor("column three", () -> ScreenTestSupport.findText(column3, "诺基亚") != null);
		assertTrue(((View) ScreenTestSupport.findText(column3, "诺基亚").getParent()).hasOnClickListeners());
	}

	@Test
	public void aPageThatFailsToLoadLetsTheNextScrollLoadTheFollowingPage() throws Exception {
		View brands = openBrands().brandView.findViewById(R.id.brand_column1);
		((View) ScreenTestSupport.findText(brands, "中兴").getParent()).performClick();
		ScreenTestSupport.waitFor("brand list", () -> support.current() instanceof MobileShopListFragment
				&& ((MobileShopListFragment) support.current()).items.size() > 0);
		MobileShopListFragment list = (MobileShopListFragment) support.current();
		// Three pages of one phone each; the second request fails, as in a brief outage.
		final int[] requests = { 0 };
		list.handler9 = new ApiClient() {
			@Override
			public String getShopList(Integer pageSize, Integer page, Integer sortType, Integer categoryId) {
				return ++requests[0] == 2 ? null : "{\"maxPage\":3,\"data\":[{\"id\":" + (500 + page)
						+ ",\"name\":\"第" + page + "款\",\"path\":\"img/m401.png\"}]}";
			}
		};
		list.rootView.findViewById(R.id.shop_sort_price).performClick();
		ScreenTestSupport.waitFor("price order", () -> list.items.size() == 1
				&& Integer.valueOf(501).equals(((Map) list.items.get(0)).get("id")));

		ListView listView = (ListView) list.rootView.findViewById(R.id.mobile_list);
		AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(listView, "mOnScrollListener");
		// Scrolled to the end and let go: the request fails, and the list is free to load again.
		scroll.onScroll(listView, 0, list.items.size(), list.items.size());
		scroll.onScrollStateChanged(listView, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		ScreenTestSupport.waitFor("the failed request", () -> requests[0] == 2 && !list.hasMore);
		scroll.onScroll(listView, 0, list.items.size(), list.items.size());
		scroll.onScrollStateChanged(listView, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		ScreenTestSupport.waitFor("the next page", () -> list.items.size() == 2);
		assertEquals(502, ((Map) list.items.get(1)).get("id"));
	}
}
