package com.ixnovia;

import android.view.View;

/**
 * Reloads the page the web view shows now.
 */
class ReloadClickListener3 implements View.OnClickListener {
	final WebViewFragment fragment;

	ReloadClickListener3(WebViewFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		if (fragment.webView != null) {
			fragment.webView.reload();
		}
	}
}
