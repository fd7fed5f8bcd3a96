package com.ixrara.ixnovia.model;

/**
 * A points exchange in progress: the gift's name, the points it costs, the SMS text and the
 * number it is sent to, and the id of its row in the local store.
 */
public class PagedItem {
	private String name;
	private int score;
	private String smsBody;
	private String smsNumber;
	private long recordId;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public void setSmsBody(String smsBody) {
		this.smsBody = smsBody;
	}

	public String getSmsNumber() {
		return smsNumber;
	}

	public void setSmsNumber(String smsNumber) {
		this.smsNumber = smsNumber;
	}

	public long getRecordId() {
		return recordId;
	}

	public void setRecordId(long recordId) {
		this.recordId = recordId;
	}
}
