/*
 * Runs on the main thread for each progress event, writing the percent text and bar value into the
 * shared RemoteViews and re-posting the notification under the task's id.
 */
package com.ixrara.util;

import com.ixnovia.R;

class ProgressUpdateRunnable implements Runnable {
	final NotificationProgressListener listener;
	final int progress;

	ProgressUpdateRunnable(NotificationProgressListener listener, int progress) {
		super();
		this.listener = listener;
		this.progress = progress;
	}

	@Override
	public void run() {
		listener.remoteViews.setTextViewText(R.id.textView_down_item,
				"已下载(" + progress + "%)");
		listener.remoteViews.setProgressBar(R.id.progressBar_down_item, 100,
				progress, false);
		// The content view is set again before notify, so the changed RemoteViews are what gets
		// posted.
		listener.notification.contentView = listener.remoteViews;
		listener.notificationManager.notify(
				listener.downloadThread.task.getNotificationId(),
				listener.notification);
	}
}
