package com.ixrara.ixnovia.widget;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiClientParseTest {

	@Test
	public void balanceReplyGivesUseBalanceAndItems() throws Exception {
		JSONObject balance = new ApiClient().parseBalance(
				"尊敬的客户，您本月产生话费35.20元，可用余额64.80元；赠送余额5.00元。");
		assertEquals("35.20", balance.getString("use"));
		assertEquals("64.80", balance.getString("balance"));
		JSONArray items = balance.getJSONArray("items");
		assertEquals(2, items.length());
		assertEquals("普通话费余额", items.getJSONObject(0).getString("name"));
		assertEquals("赠送余额", items.getJSONObject(1).getString("name"));
		assertEquals("5.00", items.getJSONObject(1).getString("value"));
	}

	@Test
	public void monthlyBillItemWithoutNumberKeepsTheOtherItems() throws Exception {
		JSONObject bill = new ApiClient().parseMonthlyBill(
				"尊敬的客户，您2024年03月总话费为20.00元，其中：1、月租费20.00元；2、来电显示免费；扣除本月（账期）费用后，余额10.00元。",
				2024, 3);
		JSONArray items = bill.getJSONArray("items");
		assertEquals(2, items.length());
		assertEquals("月租费", items.getJSONObject(0).getString("name"));
		assertEquals("20.00", items.getJSONObject(0).getString("value"));
	}

	@Test
	public void tariffReplyWithoutTheClosingPhraseStillGivesTheTariff() throws Exception {
		JSONObject tariff = new ApiClient().parseTariff("尊敬的客户，您办理的动感地带品牌资费为月租18元。");
		assertEquals("动感地带", tariff.getString("tariffName"));
		assertEquals("月租18元。", tariff.getString("tariffInfo"));
	}
}
