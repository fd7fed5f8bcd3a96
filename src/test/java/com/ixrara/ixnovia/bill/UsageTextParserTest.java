package com.ixrara.ixnovia.bill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UsageTextParserTest {

	private final UsageTextParser parser = new UsageTextParser();

	@Test
	public void tariffReplyGivesNameAndBrand() throws Exception {
		JSONObject tariff = parser.parseBaseInfo("统计时间延迟24小时左右，动感地带音乐卡暂未能查到本月剩余短信套餐信息。");
		assertEquals("动感地带音乐卡", tariff.getString("tariffName"));
		assertEquals("动感地带", tariff.getString("baseName"));
	}

	@Test
	public void shortBrandInUsingClauseMapsToFullBrand() throws Exception {
		JSONObject tariff = parser.parseBaseInfo("统计时间延迟24小时左右，您正使用动感校园套餐，本月剩余通话100分钟。");
		assertEquals("动感校园套餐", tariff.getString("tariffName"));
		assertEquals("动感地带", tariff.getString("baseName"));
	}

	@Test
	public void replyWithoutMarkerGivesNull() {
		assertNull(parser.parseBaseInfo("您好，欢迎使用。"));
	}
}
