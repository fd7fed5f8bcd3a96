/*
 * Keeps navigation inside the detail WebView and ties a progress dialog to page loads: the dialog
 * is shown when a page starts and dismissed when it finishes or reports an error.
 */
package com.ixnovia;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class DiscoverWebViewClient extends WebViewClient {
    final Dialog dialog;
    final DiscoverViewFragment fragment;

    DiscoverWebViewClient(DiscoverViewFragment fragment, Dialog dialog) {
        super();
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Loading the URL here and returning true keeps followed links in this WebView rather than
        // handing them to another app.
        view.loadUrl(url);
        return true;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // The isShowing check lets both the error and the finish callbacks fire for one page
        // without dismissing twice.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        dialog.show();
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

}
