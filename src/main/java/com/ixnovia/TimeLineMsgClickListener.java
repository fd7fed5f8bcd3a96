/*
 * Opens the main activity's share dialog with the "msg" text of the timeline entry this listener
 * was built for, or "" when that key is missing.
 */
package com.ixnovia;

import android.view.View;

import org.json.JSONObject;

class TimeLineMsgClickListener implements View.OnClickListener {
    final TimeLineFragment fragment;
    final JSONObject json;

    TimeLineMsgClickListener(TimeLineFragment bgfragment,JSONObject jin) {
        fragment = bgfragment;
        json = jin;
    }

    public void onClick(View view) {
        fragment.mainActivity.showShareDialog(null, null, json.optString("msg"));
    }
}
