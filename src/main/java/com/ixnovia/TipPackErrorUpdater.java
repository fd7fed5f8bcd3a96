/*
 * Replaces everything in the tip-pack layout with one tariff-style row that carries a fixed error
 * message. TipPackLoadTask posts it when the response is missing, malformed or fails to parse.
 */
package com.ixnovia;

import android.widget.LinearLayout;

class TipPackErrorUpdater implements Runnable {
    final TipPackLoadTask loader;

    TipPackErrorUpdater(TipPackLoadTask task) {
        loader = task;
    }

    @Override
    public void run() {
        LinearLayout linearlayout = (LinearLayout) loader.fragment.rootView.findViewById(R.id.linearLayout_sms_tip_pack);

        linearlayout.removeAllViews();
        linearlayout.addView(loader.fragment.createTariffItem("\u65E0\u6CD5\u83B7\u53D6\u63A8\u8350\u77ED\u4FE1"));
    }
}
