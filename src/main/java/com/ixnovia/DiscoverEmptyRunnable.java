/*
 * Shows the placeholder row in the discover list and clears the refreshing flag. It appends
 * without clearing the list; DiscoverLoadThread posts DiscoverListClearRunnable first whenever it
 * fetched.
 */
package com.ixnovia;

import android.widget.LinearLayout;

class DiscoverEmptyRunnable implements Runnable{
    final DiscoverLoadThread loadThread;
    DiscoverEmptyRunnable(DiscoverLoadThread loadThread){this.loadThread=loadThread;}

    public void run() {
        ((LinearLayout)loadThread.fragment.rootView.findViewById(R.id.discover_list)).addView(loadThread.fragment.createTariffView("暂无相关信息"));
        loadThread.fragment.refreshing = false;
    }
}
