package com.ixrara.ixnovia.model;

import java.util.Date;

/**
 * One difference record between the carrier's and the local count of a month's usage, saved and
 * uploaded for checking. Type 1 is data in bytes, 2 is SMS count, 3 is call minutes; the update
 * time is that of the carrier notice; summary holds the app version and remark the OS release.
 */
public class TaskRecord {
	private int type;
	private long operatorUsed;
	private long localUsed;
	private String province;
	private String imsi;
	private Date updateTime;
	private int state;
	private String summary;
	private String remark;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public long getOperatorUsed() {
		return operatorUsed;
	}

	public void setOperatorUsed(long operatorUsed) {
		this.operatorUsed = operatorUsed;
	}

	public long getLocalUsed() {
		return localUsed;
	}

	public void setLocalUsed(long localUsed) {
		this.localUsed = localUsed;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getImsi() {
		return imsi;
	}

	public void setImsi(String imsi) {
		this.imsi = imsi;
	}

	public Date getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}
}
