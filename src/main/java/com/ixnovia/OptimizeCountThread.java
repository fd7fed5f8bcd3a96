/*
 * Background half of the sync-start chain. It reaches MainActivity through OptimizeCountStarter
 * and MainCallbackAdapter and fetches the optimisation result for subscriberId. It counts the
 * items plus one for a checkTariff object, and posts a RedPointUpdater when the count is positive.
 * Unlike OptimizeCheckThread, it updates only the red-point badges and not the menu tip text.
 */
package com.ixnovia;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Thread that fetches optimization count and posts UI update.
 */
class OptimizeCountThread extends Thread {
    final OptimizeCountStarter starter;

    OptimizeCountThread(OptimizeCountStarter starter) {
        super();
        this.starter = starter;
    }

    @Override
    public void run() {
        // A null profile or a null reply ends the thread without any update.
        if (starter.callback.activity.userProfile != null) {
            String responseJson = starter.callback.activity.userProfile.fetchOptimizeResult(starter.callback.activity.subscriberId);
            if (responseJson != null) {
                try {
                    JSONObject respObj = new JSONObject(responseJson);
                    JSONObject result = respObj.optJSONObject("result");
                    if (result != null) {
                        int optCount = 0;
                        JSONArray items = result.optJSONArray("items");
                        // Example: two items and no checkTariff give 2; no items but a checkTariff
                        // gives 1.
                        if (items != null && items.length() > 0) {
                            optCount = items.length();
                        }
                        JSONObject checkTariff = result.optJSONObject("checkTariff");
                        if (checkTariff != null) {
                            optCount++;
                        }
                        if (optCount > 0) {
                            // The handler post moves the badge change onto the main thread,
                            // because views can't be changed from this thread.
                            starter.callback.activity.mainHandler.post(new RedPointUpdater(this, optCount));
                        }
                    }
                } catch (JSONException e) {
                    // A parse error is printed and nothing is posted.
                    e.printStackTrace();
                }
            }
        }
    }
}
