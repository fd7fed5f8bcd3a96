package com.ixrara.ixnovia.model;

import org.json.JSONObject;

/**
 * One month of a multi-month bill query: the year and zero-based month asked for, the SMS
 * command still to send for it (null once the reply came) and the bill parsed from the reply.
 */
public class ApiResponse {
	private int year;
	private int month;
	private String pendingCommand;
	private JSONObject bill;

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

	public String getPendingCommand() {
		return pendingCommand;
	}

	public void setPendingCommand(String pendingCommand) {
		this.pendingCommand = pendingCommand;
	}

	public JSONObject getBill() {
		return bill;
	}

	public void setBill(JSONObject bill) {
		this.bill = bill;
	}
}
