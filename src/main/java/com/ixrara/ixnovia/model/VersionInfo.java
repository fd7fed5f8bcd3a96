package com.ixrara.ixnovia.model;

/**
 * A province of the province chooser, kept as version code (province id), version name (its name)
 * and download URL (its code).
 */
public class VersionInfo {
	private Integer versionCode;
	private String versionName;
	private String downloadUrl;

	public Integer getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(Integer versionCode) {
		this.versionCode = versionCode;
	}

	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}
}
