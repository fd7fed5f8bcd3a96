/*
 * Hooks that a DownloadTask carries to report start, progress, failure and completion, and to
 * supply the Intent that a finished notification opens.
 */
package com.ixrara.util;

import android.content.Intent;

import java.io.File;

public interface DownloadCallback {

	Intent buildIntent(DownloadTask task, File file, String fileName);

	void onStart(DownloadTask task);

	void onFailure(DownloadTask task, int statusCode);

	void onProgress(DownloadTask task, long totalSize, long receivedSize);

	void onComplete(DownloadTask task, File file, String fileName);

}
