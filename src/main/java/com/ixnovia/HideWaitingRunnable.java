/*
 * Reverses ShowWaitingRunnable after the detail query. It makes the body visible and empties the
 * waiting layout rather than hiding it, so the next show inflates a new waiting view.
 */
package com.ixnovia;

import android.view.View;
import android.widget.LinearLayout;

class HideWaitingRunnable implements Runnable {

    final BizDetailLoadThread loadThread;

    HideWaitingRunnable(BizDetailLoadThread loadThread) {
        this.loadThread = loadThread;
    }

    @Override
    public void run() {
        LinearLayout wattingLayout = (LinearLayout) loadThread.fragment.rootView.findViewById(R.id.linearLayout_waitting);
        LinearLayout bodyLayout = (LinearLayout) loadThread.fragment.rootView.findViewById(R.id.linearLayout_biz);
        bodyLayout.setVisibility(View.VISIBLE);
        wattingLayout.removeAllViews();
    }
}
