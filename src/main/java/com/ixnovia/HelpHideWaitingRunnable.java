/*
 * Runs on the fragment's handler after the help fetch returns. It clears the linearLayout_waitting
 * container and shows the list layout again, undoing HelpShowWaitingRunnable.
 */
package com.ixnovia;

import android.view.View;
import android.widget.LinearLayout;

class HelpHideWaitingRunnable implements Runnable {

    final HelpLoadThread loadThread;

    HelpHideWaitingRunnable(HelpLoadThread loadThread) {
        this.loadThread = loadThread;
    }

    @Override
    public void run() {
        LinearLayout waittingLayout = (LinearLayout) loadThread.fragment.rootView.findViewById(R.id.linearLayout_waitting);
        waittingLayout.removeAllViews();
        loadThread.listLayout.setVisibility(View.VISIBLE);
    }
}
