/*
 * Replaces the tip-pack layout's contents with an inflated waiting item. TipPackLoadTask posts it
 * just before its query, and TipPackClearUpdater removes it afterwards.
 */
package com.ixnovia;

import android.view.View;
import android.widget.LinearLayout;

class TipPackLoadingUpdater implements Runnable {
    final TipPackLoadTask loader;

    TipPackLoadingUpdater(TipPackLoadTask task) {
        loader = task;
    }

    @Override
    public void run() {
        LinearLayout linearlayout = (LinearLayout) loader.fragment.rootView.
            findViewById(R.id.linearLayout_sms_tip_pack);

        linearlayout.removeAllViews();
        View view = View.inflate(loader.fragment.rootView.getContext(),
                R.layout.watting_item, null);
        linearlayout.addView(view);
        }
    }
