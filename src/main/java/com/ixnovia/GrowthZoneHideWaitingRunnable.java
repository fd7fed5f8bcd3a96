/*
 * Runs on the fragment's handler after the growth-zone help fetch returns. It clears the
 * linearLayout_waitting container and makes the list layout visible again, undoing
 * GrowthZoneShowWaitingRunnable.
 */
package com.ixnovia;

import android.view.View;
import android.widget.LinearLayout;

class GrowthZoneHideWaitingRunnable implements Runnable {

    final GrowthZoneLoadThread loadThread;

    GrowthZoneHideWaitingRunnable(GrowthZoneLoadThread loadThread) {
        this.loadThread = loadThread;
    }

    @Override
    public void run() {
        LinearLayout waittingLayout = (LinearLayout) loadThread.fragment.rootView.findViewById(R.id.linearLayout_waitting);
        waittingLayout.removeAllViews();
        loadThread.listLayout.setVisibility(View.VISIBLE);
    }
}
