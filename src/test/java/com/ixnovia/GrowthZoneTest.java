package com.ixnovia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The growth zone from the sliding menu: the experience left to the next level, and the time line.
 */
@RunWith(RobolectricTestRunner.class)
public class GrowthZoneTest {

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
	public void growthZoneShowsTheExperienceLeftAndTheTimeLine() throws Exception {
		support.main.findViewById(R.id.linearLayout_menu_growth_zone).performClick();
		ScreenTestSupport.waitFor("growth zone", () -> support.current() instanceof GrowthZoneFragment);
		GrowthZoneFragment zone = (GrowthZoneFragment) support.current();
		TextView left = (TextView) zone.rootView.findViewById(R.id.textView_growth_zone_num);
		ScreenTestSupport.waitFor("user info", () -> left.getText().length() > 0);
		// 260 experience: level 2 runs from 100 to 300.
		assertEquals("成长等级：LV2", ((TextView) zone.rootView.findViewById(R.id.textView_growth_zone_level)).getText().toString());
		assertEquals("成长值：距LV3还差40经验值", left.getText().toString());
		assertEquals(80, ((ProgressBar) zone.rootView.findViewById(R.id.progressBar_growth_zone_par)).getProgress());

		zone.rootView.findViewById(R.id.linearLayout_growth_zone_time).performClick();
		ScreenTestSupport.waitFor("time line", () -> support.current() instanceof TimeLineFragment
				&& ((TimeLineFragment) support.current()).timeLineJson != null);
		TimeLineFragment timeLine = (TimeLineFragment) support.current();
		ScreenTestSupport.idle();
		assertEquals("已记录事件2件", ((TextView) timeLine.rootView.findViewById(R.id.linearLayout_time_line_total)).getText().toString());
		assertNotNull(ScreenTestSupport.findText(timeLine.rootView, "2026年11月"));
		assertNotNull(ScreenTestSupport.findText(timeLine.rootView, "开通流量包10元"));
	}
}
