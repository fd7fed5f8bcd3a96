/*
 * Runs on the fragment's handler and loads the given HTML into the web view, resolving relative
 * links against the uiHandler's base URL.
 */
package com.ixnovia;

// webview加载html文本
class PlayDetailHtmlUpdater implements Runnable {
	final PlayDetailContentLoader task;
	final String html;

	PlayDetailHtmlUpdater(PlayDetailContentLoader task, String html) {
		this.task = task;
		this.html = html;
	}

	@Override
	public void run() {
		task.loader.fragment.webView.loadDataWithBaseURL(task.loader.fragment.uiHandler.getBaseUrl(), html,
				"text/html", "utf-8", null);

	}
}
