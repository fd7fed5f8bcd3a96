/*
 * Replaces everything in the discover list with a single loading view while DiscoverLoadThread
 * waits for its fetch; DiscoverListClearRunnable removes it again once the fetch returns.
 */
package com.ixnovia;

import android.view.View;
import android.widget.LinearLayout;

class DiscoverLoadingViewRunnable implements Runnable {
    final DiscoverLoadThread loadThread;

    DiscoverLoadingViewRunnable(DiscoverLoadThread loadThread) {
        this.loadThread = loadThread;
    }

    public void run() {
        LinearLayout linearLayout = (LinearLayout) loadThread.fragment.rootView.findViewById(R.id.discover_list);
        linearLayout.removeAllViews();
        View loadingView = View.inflate(loadThread.fragment.rootView.getContext(), R.layout.watting_item, null);
        linearLayout.addView(loadingView);
    }
}
