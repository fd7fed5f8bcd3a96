package com.ixnovia;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps links inside the web view and shows the waiting dialog while a page loads.
 */
class WebViewPageClient extends WebViewClient {
	final WebViewFragment fragment;
	final Dialog dialog;

	WebViewPageClient(WebViewFragment fragment, Dialog dialog) {
		this.fragment = fragment;
		this.dialog = dialog;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		view.loadUrl(url);
		return true;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		dialog.show();
		super.onPageStarted(view, url, favicon);
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		// Error and finish may both come for one page; the guard dismisses only once.
		if (dialog.isShowing()) {
			dialog.dismiss();
		}
		super.onReceivedError(view, errorCode, description, failingUrl);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		if (dialog.isShowing()) {
			dialog.dismiss();
		}
		super.onPageFinished(view, url);
	}
}
