/*
 * Loads the growth zone user info off the UI thread, keyed by the subscriber id from
 * TelephonyManager. The raw reply is kept in the fragment's message field, so later runs parse it
 * without asking again, while a null reply is fetched again next time. The userInfo object goes to
 * GrowthZoneUserInfoRunnable; a reply without it, or one that fails to parse, leaves the header
 * unchanged.
 */
package com.ixnovia;

import android.content.Context;
import android.telephony.TelephonyManager;

import org.json.JSONObject;

class GrowthZoneUserInfoThread extends Thread {
    final GrowthZoneFragment fragment;
    GrowthZoneUserInfoThread(GrowthZoneFragment fragment) {
        this.fragment = fragment;
    }

    public void run() {
        if (null == fragment.message) {
            TelephonyManager tm = (TelephonyManager) fragment.rootView.getContext().getSystemService(
                    Context.TELEPHONY_SERVICE);
            fragment.message = fragment.dataManager.getUserInfo(tm.getSubscriberId());
        }
            if (null != fragment.message) {
            try {
                JSONObject json = new JSONObject(fragment.message);
                final JSONObject userInfo = json.optJSONObject("userInfo");
                if (null != userInfo) {
                    fragment.handler.post(new GrowthZoneUserInfoRunnable(this,userInfo));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
