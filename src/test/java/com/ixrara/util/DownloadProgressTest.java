package com.ixrara.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.ixnovia.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A download's progress as FileDownloader and ProgressPoller report it (position, total) reaches
 * the notification and the task's callback the right way round.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadProgressTest {

	@Test
	public void progressShowsTheShareReceived() {
		Application app = RuntimeEnvironment.getApplication();
		final List<String> heard = new ArrayList<String>();
		DownloadTask task = new DownloadTask();
		task.setShowNotification(true);
		task.setNotificationId(7);
		task.setCallback(new DownloadCallback() {
			public Intent buildIntent(DownloadTask t, File file, String fileName) {
				return null;
			}

			public void onStart(DownloadTask t) {
			}

			public void onFailure(DownloadTask t, int statusCode) {
			}

			public void onProgress(DownloadTask t, long totalSize, long receivedSize) {
				heard.add(receivedSize + " of " + totalSize);
			}

			public void onComplete(DownloadTask t, File file, String fileName) {
			}
		});
		DownloadThread thread = new DownloadThread(new DownloadManager(app), task, "/a.apk", "http://127.0.0.1/a.apk");
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		RemoteViews views = new RemoteViews(app.getPackageName(), R.layout.down_item);
		Notification notification = new Notification();
		NotificationProgressListener listener = new NotificationProgressListener(thread, views, notification,
				manager, app.getCacheDir());

		listener.updateProgress(250L, 1000L);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("[250 of 1000]", heard.toString());
		View shown = shadowOf(manager).getNotification(7).contentView.apply(app, null);
		assertEquals(25, ((ProgressBar) shown.findViewById(R.id.progressBar_down_item)).getProgress());
		assertEquals("已下载(25%)", ((TextView) shown.findViewById(R.id.textView_down_item)).getText().toString());
	}
}
