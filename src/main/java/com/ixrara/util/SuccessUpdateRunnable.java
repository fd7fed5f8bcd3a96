/*
 * Runs on the main thread after a download completes. It shows the completion text, fills the
 * progress bar to 100 and re-posts the shared notification, whose content intent onComplete has
 * already set.
 */
package com.ixrara.util;

import android.app.Notification;

import com.ixnovia.R;

class SuccessUpdateRunnable implements Runnable {
	
	final NotificationProgressListener listener;

	SuccessUpdateRunnable(NotificationProgressListener listener) {
		super();
		this.listener = listener;
	}

	@Override
	public void run() {
		listener.remoteViews.setTextViewText(R.id.textView_down_item, listener.downloadThread.task
				.getCompleteInstallText());
		listener.remoteViews.setProgressBar(R.id.progressBar_down_item, 100,
				100, false);
		// Auto-cancel replaces no-clear, so a tap on the finished notice opens its intent and
		// removes it.
		listener.notification.flags = Notification.FLAG_AUTO_CANCEL;
		listener.notification.contentView = listener.remoteViews;
		listener.notificationManager.notify(listener.downloadThread.task.getNotificationId(),
				listener.notification);
	}
}
