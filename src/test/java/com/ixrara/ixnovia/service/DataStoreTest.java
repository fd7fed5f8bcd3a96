package com.ixrara.ixnovia.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ixrara.ixnovia.model.ContactInfo;
import com.ixrara.ixnovia.model.NoticeInfo;
import com.ixrara.ixnovia.model.UsageStatistics;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataStoreTest {
	private static final String IMSI = "460001234567890";

	private DataStore store;

	@Before
	public void openStore() {
		store = new DataStore(RuntimeEnvironment.getApplication());
	}

	@After
	public void closeStore() {
		store.close();
	}

	@Test
	public void latestNoticeOfTypeAndMonthIsFound() {
		store.saveNotice("iccid", IMSI, "dev", "sc", 2014, 2, 5, 5, "old list");
		store.saveNotice("iccid", IMSI, "dev", "sc", 2014, 2, 6, 5, "new list");
		store.saveNotice("iccid", IMSI, "dev", "sc", 2014, 2, 6, 3, "balance");
		store.saveNotice("iccid", IMSI, "dev", "sc", 2014, 1, 6, 5, "last month");

		NoticeInfo notice = store.getMonthNotice(2014, 2, 5, IMSI);
		assertEquals("new list", notice.getContent());
		assertNull(store.getMonthNotice(2014, 3, 5, IMSI));
		assertNull(store.getMonthNotice(2014, 2, 5, "460009999999999"));
	}

	@Test
	public void businessStatusUpdateIsSeenInLoadedList() {
		int id = store.insertBusinessRecord("dev", IMSI, "彩铃", 7, 2, -1, -1, -1);
		store.insertBusinessRecord("dev", IMSI, "5元叠加套餐", 3, 1, -1, 0, 0);
		store.updateBusinessStatus(id, 0);

		List<ContactInfo> cancelled = store.getBusinessRecords(IMSI, 2);
		assertEquals(1, cancelled.size());
		assertEquals("彩铃", cancelled.get(0).getTitle());
		assertEquals(id, cancelled.get(0).getRank());
		assertEquals(0, cancelled.get(0).getStatus());
	}

	@Test
	public void onlyConfirmedOpeningsAfterTheNoticeCount() {
		Date notice = new Date(System.currentTimeMillis() - 60000L);
		int opened = store.insertBusinessRecord("dev", IMSI, "10元流量专属可选包", 3, 1, -1, 0, 0);
		store.insertBusinessRecord("dev", IMSI, "20元叠加套餐", 3, 1, -1, 0, 0);
		int cancelled = store.insertBusinessRecord("dev", IMSI, "彩铃", 7, 2, -1, -1, -1);
		store.updateBusinessStatus(opened, 0);
		store.updateBusinessStatus(cancelled, 0);

		List since = store.getOpenedBusinessesSince(IMSI, notice);
		assertEquals(1, since.size());
		assertEquals("10元流量专属可选包", ((Map) since.get(0)).get("name"));
		assertEquals(0, store.getOpenedBusinessesSince(IMSI, new Date()).size());
	}

	@Test
	public void latestExchangeNameIsTheCategory() {
		store.insertExchangeRecord("dev", IMSI, "100M流量", 1, -1);
		int id = store.insertExchangeRecord("dev", IMSI, "话费10元", 2, -1);
		store.updateExchangeStatus(id, 1);

		assertEquals("话费10元", store.getExchangeCategory(IMSI));
		assertNull(store.getTariffCategory(IMSI));
	}

	@Test
	public void messagePartsAndCallSecondsAreSummedPerDayAndMonth() {
		long now = System.currentTimeMillis();
		Calendar lastMonth = Calendar.getInstance();
		lastMonth.add(Calendar.MONTH, -1);
		store.saveRecord("iccid", IMSI, "dev", 4, 0, "10086", 2, now);
		store.saveRecord("iccid", IMSI, "dev", 4, 0, "10086", 1, now);
		store.saveRecord("iccid", IMSI, "dev", 4, 0, "10086", 5, lastMonth.getTimeInMillis());
		store.saveRecord("iccid", IMSI, "dev", 2, 1, "13800000000", 300, now);

		assertEquals(3L, store.sumUsage(4, 0, -1, IMSI));
		assertEquals(3L, store.sumUsage(4, -1, 0, IMSI));
		assertEquals(8L, store.sumUsage(4, -1, -1, IMSI));
		assertEquals(300L, store.sumUsage(2, -1, 0, IMSI));
	}

	@Test
	public void nightUsageRunsIntoTheNextDay() {
		store.saveTrafficStats(IMSI, 2014, 11, 31, 22, 0, 1, 1, 1, 1);
		store.saveTrafficStats(IMSI, 2014, 11, 31, 23, 0, 100, 10, 100, 10);
		store.saveTrafficStats(IMSI, 2015, 0, 1, 6, 0, 200, 20, 200, 20);
		store.saveTrafficStats(IMSI, 2015, 0, 1, 7, 0, 4000, 400, 4000, 400);

		UsageStatistics night = store.getUsageBetweenHours(IMSI, 2014, 11, 31, 23, 7);
		assertEquals(300L, night.getReceivedBytes());
		assertEquals(30L, night.getSentBytes());
		UsageStatistics since = store.getUsageSince(IMSI, 2015, 0, 1, 6);
		assertEquals(4200L, since.getReceivedBytes());
	}

	@Test
	public void uploadStateIsBelowZeroUntilSet() {
		assertEquals(-1, store.getUploadState(IMSI, 2014, 2, 5, 0));
		store.setUploadState(IMSI, 2014, 2, 5, 0, 0);
		store.setUploadState(IMSI, 2014, 2, 5, 0, 2);
		assertEquals(2, store.getUploadState(IMSI, 2014, 2, 5, 0));
	}
}
