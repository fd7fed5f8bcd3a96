/*
 * Background thread that fetches the optimisation result for the activity's subscriberId and
 * counts the suggestions in the JSON reply. If there are any, it posts an OptimizeTipUpdater to
 * the main handler with that count and the view it was given. The parsing matches
 * OptimizeCountThread; only the runnable it posts differs.
 */
package com.ixnovia;

import android.view.View;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks for optimization suggestions in background thread.
 */
class OptimizeCheckThread extends Thread {
    final MainActivity activity;
    final View view;

    OptimizeCheckThread(MainActivity activity, View view) {
        super();
        this.activity = activity;
        this.view = view;
    }

    @Override
    public void run() {
        // If there is no profile or the reply is null, nothing is parsed or posted.
        if (activity.userProfile != null) {
            String respon2 = activity.userProfile.fetchOptimizeResult(activity.subscriberId);
            if (respon2 != null) {
                try {
                    JSONObject respObj = new JSONObject(respon2);
                    JSONObject result = respObj.optJSONObject("result");
                    if (result != null) {
                        int optCount = 0;
                        JSONArray items = result.optJSONArray("items");
                        // Example: an items array with 3 entries plus a checkTariff object gives
                        // optCount 4; a missing or empty items array counts 0.
                        if (items != null && items.length() > 0) {
                            optCount = items.length();
                        }
                        JSONObject checkTariff = result.optJSONObject("checkTariff");
                        if (checkTariff != null) {
                            optCount++;
                        }
                        // A zero count posts nothing, so the tip text and red points keep their
                        // earlier state.
                        if (optCount > 0) {
                            activity.mainHandler.post(new OptimizeTipUpdater(this, optCount));
                        }
                    }
                } catch (JSONException e) {
                    // Malformed JSON is printed and the thread ends without touching the UI.
                    e.printStackTrace();
                }
            }
        }
    }
}
