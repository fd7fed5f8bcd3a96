/*
 * Loads every clicked URL into the same view and returns true, so the system does not handle the
 * navigation itself.
 */
package com.ixnovia;

import android.webkit.WebView;
import android.webkit.WebViewClient;

// 设置WebView
class PlayDetailWebViewClient extends WebViewClient {
	final PlayDetailFragment fragment;

	PlayDetailWebViewClient(PlayDetailFragment fragment) {
		this.fragment = fragment;
	}

	// 在当前WebView中打开链接
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		view.loadUrl(url);

		return true;
	}
}
