/*
 * Shows the tab backed by myScrollView, which is the only view left visible. Both lists and both
 * no-result areas are set to GONE, so their messages cannot show.
 */
package com.ixnovia;

import android.view.View;

class ShowMyTabRunnable implements Runnable {
    final TabCheckedListener listener;

    ShowMyTabRunnable(TabCheckedListener _listener) {
        this.listener = _listener;
    }

    @Override
    public void run() {
        listener.fragment.exchangeListView.setVisibility(View.GONE);
        listener.fragment.rankListView.setVisibility(View.GONE);
        listener.fragment.myScrollView.setVisibility(View.VISIBLE);
        listener.fragment.noResultLayout.setVisibility(View.GONE);
        listener.fragment.noResultLayout2.setVisibility(View.GONE);
    }
}
