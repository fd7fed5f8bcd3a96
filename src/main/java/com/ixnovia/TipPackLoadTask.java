/*
 * Background task that fills the tip-pack list from recommended call packages. It reuses or
 * fetches the JSON text cached on the fragment, then posts one final updater. That updater is
 * TipPackJsonUpdater with the "callPackages" array on success, or TipPackErrorUpdater when the
 * text is missing, not brace-delimited or fails to parse.
 */
package com.ixnovia;

import android.util.Log;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class TipPackLoadTask extends Thread {
    final CallTipPackFragment fragment;

    TipPackLoadTask(CallTipPackFragment catippackfragment) {
        fragment = catippackfragment;
    }

    @Override
    public void run() {
        // The query and its placeholder happen only when no packagesJson is cached. The placeholder is
        // cleared even if the query returned null.
        if (fragment.packagesJson == null) {
            // This is posted before the blocking query so the waiting row is shown while the query
            // runs.
            fragment.handler.post(new TipPackLoadingUpdater(this));
            double d = fragment.bizManager.getFee(4);
            List list = fragment.bizManager.getBizNamesInUse();
            fragment.packagesJson = fragment.dataCache.queryRecommendPackages(
                    fragment.bizManager.getPhoneNumber(),
                    fragment.bizManager.getCityCode(), 4, d, list, null);
            fragment.handler.post(new TipPackClearUpdater(this));
        }
        // The brace check rejects a null result and non-object text before parsing, and both lead
        // to the error row.
        if (fragment.packagesJson != null && fragment.packagesJson.startsWith("{")
                && fragment.packagesJson.endsWith("}")) {
            try {
                JSONObject jsonobj = new JSONObject(fragment.packagesJson);
                JSONArray jsonaray = jsonobj
                        .optJSONArray("callPackages");
                fragment.handler.post(new TipPackJsonUpdater(this, jsonaray));
                return;
            } catch (JSONException jsonexception) {
                // A parse error logs, drops the cached text and shows the error row.
                Log.d(fragment.tag, "\u89E3\u6790\u8BED\u97F3\u5957\u9910json\u6570\u636E\u51FA\u9519",
                        jsonexception);
                fragment.packagesJson = null;
                fragment.handler.post(new TipPackErrorUpdater(this));
            }
        } else {
            fragment.handler.post(new TipPackErrorUpdater(this));
        }
    }

}
