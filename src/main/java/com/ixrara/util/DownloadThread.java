/*
 * Runs one download on its own thread. It prepares the target directory and file under external
 * storage and builds a notification with a progress bar at 0 of 100. It then hands the shared
 * RemoteViews, Notification and NotificationManager to a NotificationProgressListener, so later
 * progress, success and failure updates edit the same objects under the same id.
 */
package com.ixrara.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.ixnovia.R;

import java.io.File;

/**
 * 下载文件的线程，文件保存在SD卡下的指定子目录中，并在通知栏显示进度
 */
class DownloadThread extends Thread {
	final DownloadManager manager;
	final DownloadTask task;
	final String fileName;
	final String url;

	DownloadThread(DownloadManager manager, DownloadTask task,
			String fileName, String url) {
		super();
		this.manager = manager;
		this.task = task;
		this.fileName = fileName;
		this.url = url;
	}

	@Override
	public void run() {
		File sdCard = Environment.getExternalStorageDirectory();
		File data = new File(sdCard, task.getDirectory());
		// Creates the directory if it is missing, then deletes an old file of the same name, so
		// each download starts from an empty file.
		if (!data.exists()) {
			data.mkdirs();
		}
		File store = new File(data.getPath(), fileName);
		if (store.exists()) {
			store.delete();
		}
		// This content intent wraps an empty Intent; onComplete replaces it with the callback's
		// Intent when one is given.
		PendingIntent contentIntent = PendingIntent.getActivity(
				manager.context, 0, new Intent(),
				PendingIntent.FLAG_UPDATE_CURRENT);
		RemoteViews contentView = new RemoteViews(
				manager.context.getPackageName(), R.layout.down_item);
		contentView.setProgressBar(R.id.progressBar_down_item, 100, 0, false);
		Notification notification = new NotificationCompat.Builder(
				manager.context).setTicker(task.getDownloadingText())
				.setSmallIcon(R.drawable.ic_launcher)
				.setWhen(System.currentTimeMillis()).setContent(contentView)
				.setContentTitle(task.getDownloadingText())
				.setContentIntent(contentIntent).getNotification();
		// FLAG_NO_CLEAR keeps the user from swiping the notification away mid-download; the
		// success and failure runnables switch it to FLAG_AUTO_CANCEL.
		notification.flags = Notification.FLAG_NO_CLEAR;
		NotificationManager notificationManager = (NotificationManager) manager.context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is built even when hidden, because the listener takes it either way.
		if (task.isShowNotification()) {
			notificationManager.notify(task.getNotificationId(), notification);
		}
		FileDownloader downloader = new FileDownloader(url);
		downloader
				.setListener(new NotificationProgressListener(this,
						contentView, notification, notificationManager, data));
		downloader.download(store.getPath(), 0L);
	}
}
