/*
 * Rebuilds the tip-pack layout from the ContactInfo list found by TipPackRefreshThread. It reaches
 * the fragment through the refresh listener that started that thread.
 */
package com.ixnovia;

import android.widget.LinearLayout;

import com.ixrara.ixnovia.model.ContactInfo;

import java.util.Iterator;
import java.util.List;

class TipPackRefreshItemsUpdater implements Runnable {
    final List items;
    final TipPackRefreshThread loader;

    TipPackRefreshItemsUpdater(TipPackRefreshThread thread, List list) {
        loader = thread;
        items = list;
    }

    @Override
    public void run() {
        LinearLayout ll = (LinearLayout) loader.listener.fragment.rootView
                .findViewById(R.id.linearLayout_sms_tip_pack);
        // Clearing removes the waiting row; each entry then becomes one row built by
        // createPackItem, added in list order.
        ll.removeAllViews();
        ContactInfo contactinfo;
        for (Iterator iterator = items.iterator(); iterator
                .hasNext(); ll
                .addView(loader.listener.fragment
                        .createPackItem(contactinfo)))
            contactinfo = (ContactInfo) iterator.next();
    }
}
