/*
 * Holds the settings for one download: source url, subdirectory under external storage,
 * notification id and visibility, callback, and the notification texts. Each text getter returns a
 * built-in Chinese string when its setter was never called or was given null, so the notification
 * code uses the getters without null checks.
 */
package com.ixrara.util;

public class DownloadTask {

	/**
	 * Also the key in DownloadManager's task map, and it must contain a slash, since the file name
	 * is taken from the last slash on.
	 */
	private String url;

	private String downloadingText;

	private String completeText;

	private String completeInstallText;

	private String failedText;

	private String failedRetryText;

	private String directory; // 在SD卡目录下的一个子目录名

	/**
	 * Passed to NotificationManager.notify by every update, so progress, success and failure all
	 * replace one notification entry.
	 */
	private int notificationId;

	private boolean showNotification;

	private DownloadCallback callback;

	public String getUrl() {
		return url;
	}

	public void setNotificationId(int notificationId) {
		this.notificationId = notificationId;
	}

	public void setCallback(DownloadCallback callback) {
		this.callback = callback;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setShowNotification(boolean showNotification) {
		this.showNotification = showNotification;
	}

	public DownloadCallback getCallback() {
		return callback;
	}

	public void setDownloadingText(String downloadingText) {
		this.downloadingText = downloadingText;
	}

	public void setCompleteText(String completeText) {
		this.completeText = completeText;
	}

	public boolean isShowNotification() {
		return showNotification;
	}

	public int getNotificationId() {
		return notificationId;
	}

	public void setCompleteInstallText(String completeInstallText) {
		this.completeInstallText = completeInstallText;
	}

	public String getDownloadingText() {
		return downloadingText == null ? "正在下载..."
				: downloadingText;
	}

	public void setFailedText(String failedText) {
		this.failedText = failedText;
	}

	public String getCompleteText() {
		return completeText == null ? "下载完成!" : completeText;
	}

	public void setFailedRetryText(String failedRetryText) {
		this.failedRetryText = failedRetryText;
	}

	public String getCompleteInstallText() {
		return completeInstallText == null ? "下载完成点击安装"
				: completeInstallText;
	}

	public void setDirectory(String directory) {
		this.directory = directory;
	}

	public String getFailedText() {
		return failedText == null ? "下载失败!" : failedText;
	}

	public String getFailedRetryText() {
		return failedRetryText == null ? "下载失败,请稍后再试！"
				: failedRetryText;
	}

	/**
	 * Returned as set, with no default, unlike the text getters.
	 */
	public String getDirectory() {
		return directory;
	}

}
