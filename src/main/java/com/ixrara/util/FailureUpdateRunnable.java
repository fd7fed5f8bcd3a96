/*
 * Runs on the main thread after a failed download and turns the shared notification into a failure
 * message: it sets the failure ticker and retry text and hides the progress bar.
 */
package com.ixrara.util;

import android.app.Notification;
import android.view.View;

import com.ixnovia.R;

class FailureUpdateRunnable implements Runnable {

	final NotificationProgressListener listener;

	FailureUpdateRunnable(NotificationProgressListener listener) {
		super();
		this.listener = listener;
	}

	@Override
	public void run() {
		listener.notification.tickerText = listener.downloadThread.task.getFailedText();
		listener.remoteViews.setTextViewText(R.id.textView_down_item, listener.downloadThread.task
				.getFailedRetryText());
		listener.remoteViews.setViewVisibility(R.id.progressBar_down_item,
				View.GONE);
		// Auto-cancel replaces the download's no-clear flag, so a tap removes the failure notice.
		listener.notification.flags = Notification.FLAG_AUTO_CANCEL;
		listener.notification.contentView = listener.remoteViews;
		listener.notificationManager.notify(listener.downloadThread.task.getNotificationId(),
				listener.notification);
	}
}
