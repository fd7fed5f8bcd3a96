package com.ixrara.ixnovia.model;

/**
 * A tariff or package change in progress: the plan's title and id, the SMS text and the number it
 * is sent to, and the id of its row in the local store.
 */
public class RecordInfo {
	private String title;
	private int packageId;
	private String smsBody;
	private String smsNumber;
	private long recordId;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setPackageId(int packageId) {
		this.packageId = packageId;
	}

	public void setSmsBody(String smsBody) {
		this.smsBody = smsBody;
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
