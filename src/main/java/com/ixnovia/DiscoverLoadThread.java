/*
 * Background loader for the discover list. It fetches the response for the locator's position only
 * when none is held and the network is up, and brackets the fetch with a loading view and a list
 * clear. It then posts the parsed rows, or the placeholder when the text is not a JSON object.
 */
package com.ixnovia;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class DiscoverLoadThread extends Thread {
    final DiscoverFragment fragment;

    DiscoverLoadThread(DiscoverFragment fragment) {
        this.fragment = fragment;
    }

    public void run() {
        if (fragment.currentTariff == null) {
            if (fragment.isNetworkAvailable()) {
                fragment.handler.post(new DiscoverLoadingViewRunnable(this));
                fragment.currentTariff = fragment.tariffSource.fetchTariff(fragment.locator.getLatitude(), fragment.locator.getLongitude());
                fragment.handler.post(new DiscoverListClearRunnable(this));
            }
        }
        // Any text that does not start with { and end with }, including null, goes straight to the
        // placeholder.
        if (fragment.currentTariff != null && fragment.currentTariff.startsWith("{") && fragment.currentTariff.endsWith("}")) {
            try {
                JSONObject json = new JSONObject(fragment.currentTariff);
                // optJSONArray gives null when rows is missing, and DiscoverItemsRunnable treats
                // that like an empty list.
                JSONArray jsonArray = json.optJSONArray("rows");
                //分发数据
                fragment.handler.post(new DiscoverItemsRunnable(this, jsonArray));
            } catch (JSONException e) {
                Log.d(fragment.className, "解析json数据出错", e);
                fragment.handler.post(new DiscoverEmptyRunnable(this));
            }
        } else {
            fragment.handler.post(new DiscoverEmptyRunnable(this));
        }
    }


}
