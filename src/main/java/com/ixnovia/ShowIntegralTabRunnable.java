/*
 * Shows the exchange tab. The exchange list and noResultLayout become visible, while the rank
 * list, the scroll view and noResultLayout2 are set to GONE, so they take no space.
 */
package com.ixnovia;

import android.view.View;

class ShowIntegralTabRunnable implements Runnable {
    final TabCheckedListener listener;

    ShowIntegralTabRunnable(TabCheckedListener _listener) {
        this.listener = _listener;
    }

    @Override
    public void run() {
        listener.fragment.exchangeListView.setVisibility(View.VISIBLE);
        listener.fragment.rankListView.setVisibility(View.GONE);
        listener.fragment.myScrollView.setVisibility(View.GONE);
        listener.fragment.noResultLayout.setVisibility(View.VISIBLE);
        listener.fragment.noResultLayout2.setVisibility(View.GONE);
    }
}
