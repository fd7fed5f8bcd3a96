package com.ixnovia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The discover tab: its items with their images, and a tap that opens an item's page.
 */
@RunWith(RobolectricTestRunner.class)
public class DiscoverTest {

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

	@Test
	public void discoverListShowsItsItemsAndATapOpensThePage() throws Exception {
		support.main.findViewById(R.id.radioButton_main_discover).performClick();
		ScreenTestSupport.waitFor("discover", () -> support.current() instanceof DiscoverFragment);
		DiscoverFragment discover = (DiscoverFragment) support.current();
		ViewGroup list = (ViewGroup) discover.rootView.findViewById(R.id.discover_list);
		// Each item's image takes the place of its loading row.
		ScreenTestSupport.waitFor("items with images", () -> list.getChildCount() == 3
				&& list.getChildAt(2).findViewById(R.id.discover_img) != null);
		View news = ScreenTestSupport.findText(list, "贵阳新机上市");
		assertNotNull(news);
		assertNotNull(ScreenTestSupport.findText(list, "长沙营业厅活动"));

		news.performClick();
		ScreenTestSupport.waitFor("page", () -> support.current() instanceof DiscoverViewFragment
				&& shadowOf(((DiscoverViewFragment) support.current()).webView).getLastLoadDataWithBaseURL() != null);
		DiscoverViewFragment page = (DiscoverViewFragment) support.current();
		assertEquals(902, page.getPosition());
		assertTrue(shadowOf(page.webView).getLastLoadDataWithBaseURL().data.contains("合约机0元购"));
	}
}
