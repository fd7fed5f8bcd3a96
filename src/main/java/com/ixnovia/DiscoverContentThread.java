package com.ixnovia;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

class DiscoverContentThread extends Thread {
    final DiscoverViewFragment fragment;

    DiscoverContentThread(DiscoverViewFragment fragment) {
        this.fragment = fragment;
    }

    public void run() {
        if (fragment.tariffSource != null) {
            // The url field holds the raw response and is fetched by position only when empty.
            if (fragment.url == null) {
                fragment.url = fragment.tariffSource.loadContent(fragment.position);
            }
            if (fragment.url != null) {
                try {
                    // Expects {"discover":{"content":...}}; a missing key throws, is logged, and
                    // leaves the WebView unchanged.
                    JSONObject json = new JSONObject(fragment.url);
                    json = json.getJSONObject("discover");
                    String content = json.getString("content");
                    fragment.handler.post(new DiscoverContentRunnable(this, content));
                } catch (JSONException e) {
                    Log.d(DiscoverViewFragment.TAG, null, e);
                }
            }
        }
    }
}
