package com.ixrara.ixnovia.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ixnovia.standin.StandInServer;

import java.io.File;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * ApiClient against the stand-in server (stubs/server), started on a free loopback port.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiClientServerTest {

	private StandInServer server;
	private ApiClient client;

	@Before
	public void startServer() throws Exception {
		server = StandInServer.start(0, new File("stubs/server/data"));
		System.setProperty(ApiClient.SERVER_PROPERTY, "http://127.0.0.1:" + server.getPort());
		client = new ApiClient();
	}

	@After
	public void stopServer() {
		System.clearProperty(ApiClient.SERVER_PROPERTY);
		server.stop();
	}

	@Test
	public void openBusinessGetsAnOrderIdThatTakesAStatus() throws Exception {
		JSONObject opened = new JSONObject(client.openBusiness("hun", 1, "460001234567890", "LLB10",
				"流量包10元", 1));
		assertTrue(opened.getBoolean("success"));
		int bpId = opened.getInt("bpId");

		JSONObject updated = new JSONObject(client.updateOrderStatus(bpId, 4));
		assertTrue(updated.getBoolean("success"));
		assertEquals(4, updated.getInt("status"));
	}

	@Test
	public void optimizeResultFollowsTheSubmittedStatus() throws Exception {
		assertTrue(client.submitOptimize("13800000000", "彩铃 通话多", 1).indexOf("success") != -1);

		JSONObject result = new JSONObject(client.fetchOptimizeResult("13800000000"))
				.getJSONObject("result");
		assertEquals(1, result.getJSONArray("items").length());
		assertEquals("彩铃", result.getJSONArray("items").getJSONObject(0).getString("name"));
		assertEquals("动感地带28元套餐", result.getJSONObject("checkTariff").getString("tariffName"));
	}
}
