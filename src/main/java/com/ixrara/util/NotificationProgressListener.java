/*
 * Bridges the downloader's progress events to the task. When notifications are shown, it posts
 * Progress, Success or Failure runnables to the manager's main Handler. It removes the url from
 * the manager's task map on start, failure and completion, and forwards each event to the task's
 * callback when one is set. The callbacks run on the thread that reports the event, not on the
 * main thread.
 */
package com.ixrara.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.widget.RemoteViews;

import java.io.File;

class NotificationProgressListener implements ProgressListener {
	final DownloadThread downloadThread;
	final RemoteViews remoteViews;
	final Notification notification;
	final NotificationManager notificationManager;
	/**
	 * The download directory, not the downloaded file itself, is what reaches buildIntent and
	 * onComplete.
	 */
	final File file;

	NotificationProgressListener(DownloadThread downloadThread,
			RemoteViews contentView, Notification notification,
			NotificationManager notificationManager, File file) {
		super();
		this.downloadThread = downloadThread;
		this.remoteViews = contentView;
		this.notification = notification;
		this.notificationManager = notificationManager;
		this.file = file;
	}

	@Override
	public void onFailure(int statusCode) {
		// The notification change is posted to the main Handler; the map removal and callback run
		// right away on the calling thread.
		if (downloadThread.task.isShowNotification()) {
			downloadThread.manager.mainHandler
					.post(new FailureUpdateRunnable(this));
		}
		downloadThread.manager.tasks.remove(downloadThread.url);
		if (downloadThread.task.getCallback() != null) {
			downloadThread.task.getCallback().onFailure(downloadThread.task,
					statusCode);
		}
	}

	@Override
	public void updateProgress(long receivedSize, long totalSize) {
		if (downloadThread.task.isShowNotification()) {
			// Progress is a whole percent, cut down: 512 of 2048 bytes gives 25.
			downloadThread.manager.mainHandler
					.post(new ProgressUpdateRunnable(this,
							(int) (receivedSize * 1d / totalSize * 100)));
		}
		// The callback gets totalSize first, the reverse of this method's parameter order.
		if (downloadThread.task.getCallback() != null) {
			downloadThread.task.getCallback().onProgress(downloadThread.task,
					totalSize, receivedSize);
		}
	}

	@Override
	public void onComplete() {
		if (downloadThread.task.isShowNotification()) {
			notification.tickerText = downloadThread.task.getCompleteText();
			Intent installIntent = null;
			// buildIntent is asked only when notifications are shown; a null result falls back to
			// an empty Intent.
			if (downloadThread.task.getCallback() != null) {
				installIntent = downloadThread.task.getCallback().buildIntent(
						downloadThread.task, file, downloadThread.fileName);
			}
			if (installIntent != null) {
				PendingIntent contentIntent = PendingIntent.getActivity(
						downloadThread.manager.context, 0, installIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				notification.contentIntent = contentIntent;
			} else {
				PendingIntent contentIntent = PendingIntent.getActivity(
						downloadThread.manager.context, 0, new Intent(),
						PendingIntent.FLAG_UPDATE_CURRENT);
				notification.contentIntent = contentIntent;
			}
			downloadThread.manager.mainHandler
					.post(new SuccessUpdateRunnable(this));
		}
		downloadThread.manager.tasks.remove(downloadThread.url);
		if (downloadThread.task.getCallback() != null) {
			downloadThread.task.getCallback().onComplete(downloadThread.task,
					file, downloadThread.fileName);
		}
	}

	@Override
	public void onStart() {
		// The url leaves the map as soon as the download starts, before the callback hears of it.
		downloadThread.manager.tasks.remove(downloadThread.url);
		if (downloadThread.task.getCallback() != null) {
			downloadThread.task.getCallback().onStart(downloadThread.task);
		}
	}
}
