/*
 * Background thread that queries redeemable goods for the user's phone number and point count. It
 * posts a PointsTextUpdater with the returned "rows" array to the activity's handler.
 */
package com.ixnovia;

import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

class PointsLoadThread extends Thread {
    final ChargeActivity activity;
    final int points;
    final TextView pointsView;

    PointsLoadThread(ChargeActivity chargeActivity, int i, TextView textview) {
        activity = chargeActivity;
        points = i;
        pointsView = textview;
    }

    @Override
    public void run() {
        if (activity.dataCache != null) {
            String s = activity.dataCache.queryIntegralGoods(activity.bizManager.getPhoneNumber(), points, -1);
            if (s != null) {
                try {
                    JSONObject jsonobj = new JSONObject(s);
                    JSONArray jsonaray = jsonobj.optJSONArray("rows");
                    // A missing cache, a null response, a missing "rows" array or a parse failure
                    // all post nothing, so the text view keeps its previous content.
                    if (jsonaray != null)
                        activity.handler.post(new PointsTextUpdater(this, jsonaray));
                    return;
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        }
    }
}
