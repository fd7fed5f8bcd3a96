/*
 * Empties the tip-pack layout, which removes the waiting row that TipPackLoadingUpdater placed
 * there before TipPackLoadTask's query.
 */
package com.ixnovia;

import android.widget.LinearLayout;

class TipPackClearUpdater implements Runnable {
    final TipPackLoadTask loader;

    TipPackClearUpdater(TipPackLoadTask task) {
        loader = task;
    }

    @Override
    public void run() {
        LinearLayout linearlayout = (LinearLayout) loader.fragment.rootView.
            findViewById(R.id.linearLayout_sms_tip_pack);

        linearlayout.removeAllViews();
    }
}
