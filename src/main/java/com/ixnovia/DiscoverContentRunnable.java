/*
 * Renders an HTML fragment into the detail fragment's WebView after being posted through its
 * handler, resolving relative links against the tariff source's base URL.
 */
package com.ixnovia;

class DiscoverContentRunnable implements Runnable {
    final DiscoverContentThread contentThread;
    final String content;

    DiscoverContentRunnable(DiscoverContentThread contentThread, String content) {
        this.contentThread = contentThread;
        this.content = content;
    }

    public void run() {
        contentThread.fragment.webView.loadDataWithBaseURL(contentThread.fragment.tariffSource.getBaseUrl(), content, "text/html", "utf-8", null);
    }
}
