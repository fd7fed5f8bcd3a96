/*
 * Replaces the tip-pack layout's contents with an inflated waiting item. TipPackRefreshThread
 * posts it first, and TipPackRefreshItemsUpdater clears it when it rebuilds the list.
 */
package com.ixnovia;

import android.view.View;
import android.widget.LinearLayout;

class TipPackRefreshWaitingUpdater implements Runnable {
    final TipPackRefreshThread loader;

    TipPackRefreshWaitingUpdater(TipPackRefreshThread thread) {
        loader = thread;
    }

    @Override
    public void run() {
        LinearLayout ll = (LinearLayout) loader.listener.fragment.rootView
                .findViewById(R.id.linearLayout_sms_tip_pack);
        ll.removeAllViews();
        View view = View.inflate(loader.listener.fragment.rootView
                .getContext(), R.layout.watting_item, null);
        ll.addView(view);
    }
}
