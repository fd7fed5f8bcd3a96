/*
 * Empties the discover list. DiscoverLoadThread posts it right after a fetch, so the loading view
 * is gone before the rows or the placeholder, posted later on the same handler, are added.
 */
package com.ixnovia;

import android.widget.LinearLayout;

class DiscoverListClearRunnable implements Runnable {
    final DiscoverLoadThread loadThread;

    DiscoverListClearRunnable(DiscoverLoadThread loadThread) {
        this.loadThread = loadThread;
    }

    public void run() {
        LinearLayout linearLayout = (LinearLayout) loadThread.fragment.rootView.findViewById(R.id.discover_list);
        //清空列表
        linearLayout.removeAllViews();
    }
}
