/*
 * Background fetch for one discover detail page: it loads the raw JSON for the fragment's position
 * unless a response is already held, reads the HTML at discover.content and posts it to
 * DiscoverContentRunnable. Parse errors are only logged.
 */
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
            // contentJson holds the raw response and is fetched by position only when empty.
            if (fragment.contentJson == null) {
                fragment.contentJson = fragment.tariffSource.loadContent(fragment.position);
            }
            // A null load result leaves contentJson null, so a later run of this thread fetches
            // again.
            if (fragment.contentJson != null) {
                try {
                    JSONObject json = new JSONObject(fragment.contentJson);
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
