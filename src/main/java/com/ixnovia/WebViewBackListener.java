package com.ixnovia;

import android.view.View;

/**
 * Steps back one page in the shop web view; on the first page it does nothing.
 */
class WebViewBackListener implements View.OnClickListener {
	final WebViewFragment fragment;

	WebViewBackListener(WebViewFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		if (fragment.webView != null && fragment.webView.canGoBack()) {
			fragment.webView.goBack();
		}
	}
}
