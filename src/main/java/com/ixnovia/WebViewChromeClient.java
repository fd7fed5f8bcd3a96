package com.ixnovia;

import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import com.ixrara.util.DownloadUtils;

/**
 * Shows the page's own title in the top bar when the fragment was given no title.
 */
class WebViewChromeClient extends WebChromeClient {
	final WebViewFragment fragment;

	WebViewChromeClient(WebViewFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onReceivedTitle(WebView view, String title) {
		super.onReceivedTitle(view, title);
		if (DownloadUtils.isEmpty(fragment.title) && fragment.rootView != null && !DownloadUtils.isEmpty(title)) {
			((TextView) fragment.rootView.findViewById(R.id.textView_top_title)).setText(title);
		}
	}
}
