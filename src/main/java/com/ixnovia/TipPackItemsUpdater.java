/*
 * Rebuilds the tip-pack layout from a list of ContactInfo entries posted by TipPackLoadThread,
 * with one fragment-built row per entry.
 */
package com.ixnovia;

import android.widget.LinearLayout;

import com.ixrara.ixnovia.model.ContactInfo;

import java.util.Iterator;
import java.util.List;

class TipPackItemsUpdater implements Runnable {
    final List items;
    final TipPackLoadThread loader;

    TipPackItemsUpdater(TipPackLoadThread thread, List list) {
        loader = thread;
        items = list;
    }

    @Override
    public void run() {
        LinearLayout ll = (LinearLayout) loader.fragment.rootView
                .findViewById(R.id.linearLayout_sms_tip_pack);
        // Clearing first removes the waiting row. The loop body fetches each entry, and the
        // for-loop's update clause then adds that entry's row, so rows keep list order.
        ll.removeAllViews();
        ContactInfo contactinfo;
        for (Iterator iterator = items.iterator(); iterator
                .hasNext(); ll
                .addView(loader.fragment.createPackItem(contactinfo)))
            contactinfo = (ContactInfo) iterator.next();
    }
}
