package com.ixrara.ixnovia.bill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONArray;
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

	@Test
	public void gigabyteRemainderIsCountedInMegabytes() throws Exception {
		JSONObject flow = parser.parseFlowDetail("【套餐小管家】提醒您：您正使用手机流量10元夜间套餐（闲时），剩余1.50G，已用512.00MB；以上信息仅供参考。");
		assertEquals("1536.00", flow.getString("netLave"));
		assertEquals("512.00", flow.getString("netUse"));
	}

	@Test
	public void twoDigitServiceNumberIsKeptAsTheCancelIndex() throws Exception {
		StringBuilder text = new StringBuilder("除套餐内包含的业务外，您正在使用的包月类增值业务有：");
		for (int i = 1; i <= 12; i++) {
			text.append(i).append("、业务").append(i).append(",5元/月;");
		}
		text.append("回复“业务序号”取消对应业务。");

		JSONArray bizs = parser.parseBizList(text.toString()).getJSONArray("bizs");

		assertEquals(12, bizs.length());
		assertEquals("业务12", bizs.getJSONObject(11).getString("name"));
		assertEquals(12, bizs.getJSONObject(11).getInt("index"));
	}
}
