package com.ixrara.ixnovia.model;

/**
 * Traffic counted for a SIM or an app over a period (month, day or hour): bytes received and sent
 * over the mobile network, extra bytes counted beside them, and bytes received and sent over all
 * networks, with the period it covers.
 */
public class UsageStatistics {
	private String title;
	private long receivedBytes;
	private long sentBytes;
	private long extraBytes;
	private long totalReceivedBytes;
	private long totalSentBytes;
	private int year;
	private int month;
	private int day;
	private int hour;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public long getReceivedBytes() {
		return receivedBytes;
	}

	public void setReceivedBytes(long receivedBytes) {
		this.receivedBytes = receivedBytes;
	}

	public long getSentBytes() {
		return sentBytes;
	}

	public void setSentBytes(long sentBytes) {
		this.sentBytes = sentBytes;
	}

	public long getExtraBytes() {
		return extraBytes;
	}

	public void setExtraBytes(long extraBytes) {
		this.extraBytes = extraBytes;
	}

	public long getTotalReceivedBytes() {
		return totalReceivedBytes;
	}

	public void setTotalReceivedBytes(long totalReceivedBytes) {
		this.totalReceivedBytes = totalReceivedBytes;
	}

	public long getTotalSentBytes() {
		return totalSentBytes;
	}

	public void setTotalSentBytes(long totalSentBytes) {
		this.totalSentBytes = totalSentBytes;
	}

	public int getYear() {
		return year;
	}

	public void setYear(int year) {
		this.year = year;
	}

	public int getMonth() {
		return month;
	}

	public void setMonth(int month) {
		this.month = month;
	}

	public int getDay() {
		return day;
	}

	public void setDay(int day) {
		this.day = day;
	}

	public int getHour() {
		return hour;
	}

	public void setHour(int hour) {
		this.hour = hour;
	}
}
