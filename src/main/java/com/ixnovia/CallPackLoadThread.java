/*
 * Background loader that fetches recommended call packages for the current phone number and city.
 * It parses the JSON object's "callPackages" array into one map per package and posts a
 * CallPackCountUpdater with that list to the fragment's handler. The cached response on the
 * fragment is also handed to the tip-pack page, so a response that fails to parse is discarded and
 * the next run queries again.
 */
package com.ixnovia;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads call packages in the background. fragment.packagesJson caches the raw response and is queried
 * only while it is null.
 */
class CallPackLoadThread extends Thread {
    final CallFragment fragment;
    final String label;

    CallPackLoadThread(CallFragment callFragment, String s) {
        fragment = callFragment;
        label = s;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void run() {
        if (fragment.packagesJson == null) {
            double d = fragment.dataManager.getFee(4);
            List list = fragment.dataManager.getBizNamesInUse();
            fragment.packagesJson = fragment.uiHandler.queryRecommendPackages(fragment.dataManager
                    .getPhoneNumber(),
                    fragment.dataManager.getCityCode(), 4, d, list, null);
        }
        // Only text that starts with "{" and ends with "}" is parsed; anything else, including a
        // null result, posts nothing.
        if (fragment.packagesJson != null && fragment.packagesJson.startsWith("{")
                && fragment.packagesJson.endsWith("}")) {
            try {
                JSONObject jsonobj1 = new JSONObject(fragment.packagesJson);
                JSONArray jsonarray = jsonobj1.optJSONArray("callPackages");
                List list1 = new ArrayList();
                if (jsonarray != null && jsonarray.length() > 0) {
                    for (int i = 0; i < jsonarray.length(); i++) {
                        HashMap hashmap = new HashMap();
                        JSONObject item = jsonarray.getJSONObject(i);
                        // Each map keeps the whole object under "jsonObj" and copies every field
                        // under a "pk_" prefix. For example, {"name":"A","fee":10} gives jsonObj,
                        // pk_name "A" and pk_fee 10.
                        hashmap.put("jsonObj", item);
                        Iterator iterator = item.keys();
                        while (iterator.hasNext()) {
                            String key = (String) iterator.next();
                            hashmap.put("pk_" + key, item.get(key));
                        }
                        list1.add(hashmap);
                    }

                }
                // This is posted even when the array is missing or empty; the updater then leaves
                // the label unchanged.
                fragment.handler
                        .post(new CallPackCountUpdater(this, list1));
            } catch (JSONException jsonexception) {
                Log.d(fragment.className, "\u89E3\u6790\u8BED\u97F3\u5957\u9910json\u6570\u636E\u51FA\u9519",
                        jsonexception);
                // Dropping the cached text makes the next run query again instead of re-parsing
                // the same broken response.
                fragment.packagesJson = null;
            }
        }
    }
}
