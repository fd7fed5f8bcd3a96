package com.ixrara.ixnovia.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ixrara.ixnovia.model.UsageStatistics;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CallLogDaoTest {
	private static final String IMSI = "460001234567890";

	private CallLogDao dao;

	@Before
	public void openDao() {
		dao = new CallLogDao(RuntimeEnvironment.getApplication());
	}

	@After
	public void closeDao() {
		dao.close();
	}

	@Test
	public void trafficIncrementsAreSummedPerDayAndMonth() {
		dao.saveTrafficStats(IMSI, 2014, 2, 5, 9, 0, 100, 10, 150, 15);
		dao.saveTrafficStats(IMSI, 2014, 2, 5, 9, 0, 50, 5, 50, 5);
		dao.saveTrafficStats(IMSI, 2014, 2, 5, 23, 1, 1000, 100, 1000, 100);
		dao.saveTrafficStats(IMSI, 2014, 2, 6, 0, 0, 7, 7, 7, 7);
		dao.saveTrafficStats("460009999999999", 2014, 2, 5, 9, 0, 9999, 9999, 9999, 9999);

		UsageStatistics day = dao.getDailyTrafficSummary(IMSI, 2014, 2, 5);
		assertEquals(1150L, day.getReceivedBytes());
		assertEquals(115L, day.getSentBytes());
		assertEquals(1200L, day.getTotalReceivedBytes());
		UsageStatistics month = dao.getMonthlyTrafficSummary(IMSI, 2014, 2);
		assertEquals(1157L, month.getReceivedBytes());
		assertEquals(0L, dao.getMonthlyTrafficSummary(IMSI, 2014, 3).getReceivedBytes());
	}

	@Test
	public void lastCounterReadingsSurviveForTheNextStart() {
		assertNull(dao.getTrafficStatsLast(IMSI));
		dao.updateTrafficStatsLast(IMSI, 1, 2, 3, 4);
		dao.updateTrafficStatsLast(IMSI, 10, 20, 30, 40);

		UsageStatistics last = dao.getTrafficStatsLast(IMSI);
		assertEquals(10L, last.getReceivedBytes());
		assertEquals(20L, last.getSentBytes());
		assertEquals(30L, last.getTotalReceivedBytes());
		assertEquals(40L, last.getTotalSentBytes());
	}
}
