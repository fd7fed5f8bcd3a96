package com.ixrara.ixnovia.model;

import java.util.Date;

/**
 * A carrier notice: an SMS reply kept in the local store, with its text and the time it came.
 */
public class NoticeInfo {
	private String content;
	private Date receiveTime;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public Date getReceiveTime() {
		return receiveTime;
	}

	public void setReceiveTime(Date receiveTime) {
		this.receiveTime = receiveTime;
	}
}
