package com.ixnovia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The tariff screens reached from the charge screen: the brands, and the tariff tabs that a brand
 * opens.
 */
@RunWith(RobolectricTestRunner.class)
public class TariffTabsTest {

	private ScreenTestSupport s;

	@Before
	public void setUp() throws Exception {
		s = new ScreenTestSupport();
		s.startMain();
		s.settle();
	}

	@After
	public void tearDown() {
		s.stop();
	}

	@Test
	public void aBrandOpensItsTabAndEachTabShowsItsListAlone() {
		s.click(s.current().getView().findViewById(R.id.linearLayout_home_item_bill));
		s.click(s.current().getView().findViewById(R.id.linearLayout_charge_tariff));
		assertTrue(s.current() instanceof TariffBrandsFragment);
		View dgddRow = ((ViewGroup) s.current().getView().findViewById(R.id.linearLayout_tariff_brands)).getChildAt(1);
		assertEquals("动感地带", ((TextView) dgddRow.findViewById(R.id.textView_tariff_brands_item_name)).getText().toString());
		assertEquals("1款套餐，月费28.0-28.0元",
				((TextView) dgddRow.findViewById(R.id.textView_tariff_brands_item_info)).getText().toString());

		s.click(dgddRow);
		assertTrue(s.current() instanceof TariffFragment);
		View tariff = s.current().getView();
		ViewFlipper flipper = (ViewFlipper) tariff.findViewById(R.id.viewFlipper_tariff);
		assertEquals(2, flipper.getDisplayedChild());
		ListView dgdd = (ListView) tariff.findViewById(R.id.listView_tariff_dgdd);
		assertTrue(dgdd.isShown());
		assertEquals("动感地带28元套餐", ((Map) dgdd.getAdapter().getItem(0)).get("name"));

		s.click(tariff.findViewById(R.id.radioButton_tariff_szx));
		assertEquals(1, flipper.getDisplayedChild());
		assertTrue(tariff.findViewById(R.id.listView_tariff_szx).isShown());
		for (int id : new int[] { R.id.listView_tariff_qqt, R.id.listView_tariff_dgdd, R.id.listView_tariff_four }) {
			assertFalse(tariff.findViewById(id).isShown());
		}
	}
}
