/*
 * Starts one background DownloadThread per url and keeps a url-to-task map, so a second start for
 * a url still in the map is ignored. The Handler bound to the main looper lets the download thread
 * post notification updates to the main thread.
 */
package com.ixrara.util;

import android.content.Context;
import android.os.Handler;

import java.util.HashMap;
import java.util.Map;

/**
 * 下载管理
 * 
 */
public class DownloadManager {
	Context context = null;
	Map tasks;
	Handler mainHandler = null;

	public DownloadManager(Context context) {
		this.context = context;
		tasks = new HashMap();
		mainHandler = new Handler(this.context.getMainLooper());
	}

	public void startDownload(DownloadTask task) {
		String url = task.getUrl();
		if (url == null) {
			return;
		}
		// A url with no slash is dropped silently, because the file name is cut from its last
		// slash.
		int len = url.lastIndexOf("/");
		if (len == -1) {
			return;
		}
		// 同一地址正在下载时不重复开始
		if (tasks.get(url) != null) {
			return;
		}
		System.out.println("url=" + url);
		tasks.put(url, task);
		// The cut keeps the slash, so a url ending in "/files/app.apk" gives the name "/app.apk".
		String fileName = url.substring(len);
		DownloadThread thread = new DownloadThread(this, task, fileName, url);
		thread.start();
	}

}
