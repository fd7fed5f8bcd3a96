package com.ixrara.ixnovia.model;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * The analyse screens sort a month's days and show the first five: the busiest days come
 * first, and days with equal counts stay in day order.
 */
public class TopDaysOrderTest {

	@Test
	public void callDaysSortByMostCallsFirst() {
		int[] calls = { 2, 7, 0, 7, 4 };
		List<PriorityItem> days = new ArrayList<PriorityItem>();
		for (int i = 0; i < calls.length; i++) {
			PriorityItem day = new PriorityItem();
			day.setPosition(i + 1);
			day.setScore(calls[i]);
			days.add(day);
		}
		Collections.sort(days);
		int[] expected = { 2, 4, 5, 1, 3 };
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i], days.get(i).getPosition());
		}
	}

	@Test
	public void smsDaysSortByMostMessagesFirst() {
		int[] messages = { 1, 0, 9, 3, 9 };
		List<RankedItem> days = new ArrayList<RankedItem>();
		for (int i = 0; i < messages.length; i++) {
			RankedItem day = new RankedItem();
			day.setScore(i + 1);
			day.setSortKey(messages[i]);
			days.add(day);
		}
		Collections.sort(days);
		int[] expected = { 3, 5, 4, 1, 2 };
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i], days.get(i).getScore());
		}
	}
}
