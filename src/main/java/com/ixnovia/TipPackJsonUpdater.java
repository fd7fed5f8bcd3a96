/*
 * Shows the recommended call packages parsed by TipPackLoadTask, with one fragment-built row per
 * array element.
 */
package com.ixnovia;

import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;

class TipPackJsonUpdater implements Runnable {
    final TipPackLoadTask loader;
    final JSONArray array;

    TipPackJsonUpdater(TipPackLoadTask task, JSONArray aray) {
        loader = task;
        array = aray;
    }

    @Override
    public void run() {
        LinearLayout linearlayout = (LinearLayout) loader.fragment.rootView.findViewById(R.id.linearLayout_sms_tip_pack);

        linearlayout.removeAllViews();
        // A null or empty array, as happens when "callPackages" is absent, gives a single
        // tariff-style row with a fixed message instead.
        if (array != null && array.length() > 0) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject jsonobject = array.optJSONObject(i);
                linearlayout.addView(loader.fragment.createPackItemFromJson(jsonobject));
            }

        } else {
            linearlayout.addView(loader.fragment.createTariffItem("\u6682\u65E0\u63A8\u8350\u8BED\u97F3\u5957\u9910"));
        }
    }
}
