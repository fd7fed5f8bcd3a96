/*
 * Replaces the tip-pack layout's contents with an inflated waiting item. TipPackLoadThread posts
 * it first, and TipPackItemsUpdater clears it when it lists cancelled businesses.
 */
package com.ixnovia;

import android.view.View;
import android.widget.LinearLayout;

class TipPackWaitingUpdater implements Runnable {
    final TipPackLoadThread loader;

    TipPackWaitingUpdater(TipPackLoadThread thread) {
        loader = thread;
    }

    @Override
    public void run() {
        LinearLayout ll = (LinearLayout) loader.fragment.rootView
                .findViewById(R.id.linearLayout_sms_tip_pack);
        ll.removeAllViews();
        View view = View.inflate(loader.fragment.rootView
                .getContext(), R.layout.watting_item, null);
        ll.addView(view);
    }
}
