/*
 * Shows the rank tab. The rank list and noResultLayout2 become visible, while the exchange list,
 * the scroll view and noResultLayout are set to GONE.
 */
package com.ixnovia;

import android.view.View;

class ShowRankTabRunnable implements Runnable {
    final TabCheckedListener listener;

    ShowRankTabRunnable(TabCheckedListener _listener) {
        this.listener = _listener;
    }

    @Override
    public void run() {
        listener.fragment.exchangeListView.setVisibility(View.GONE);
        listener.fragment.rankListView.setVisibility(View.VISIBLE);
        listener.fragment.myScrollView.setVisibility(View.GONE);
        listener.fragment.noResultLayout.setVisibility(View.GONE);
        listener.fragment.noResultLayout2.setVisibility(View.VISIBLE);
    }
}
