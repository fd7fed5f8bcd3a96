package com.ixnovia;

import android.widget.LinearLayout;
import android.widget.ListView;

/**
 * Removes the waiting placeholder and shows the hour list, backed by the fragment's adapter.
 */
class WaitingListUpdater implements Runnable {
    final CallDaysViewLoader owner;

    WaitingListUpdater(CallDaysViewLoader loader) {
        owner = loader;
    }

    @Override
    public void run() {
        ((LinearLayout) owner.fragment.rootView.findViewById(R.id.linearLayout_waitting))
                .removeAllViews();
        ListView listView = (ListView) owner.fragment.rootView
                .findViewById(R.id.listView_net_days_hour);
        // 0 is View.VISIBLE.
        listView.setVisibility(0);
        listView.setAdapter(owner.fragment.adapter);
    }
}
