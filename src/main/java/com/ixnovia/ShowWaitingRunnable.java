/*
 * Hides the detail body and shows a freshly inflated watting_item view. Any earlier view is
 * removed first, so repeated posts leave only one.
 */
package com.ixnovia;

import android.view.View;
import android.widget.LinearLayout;

class ShowWaitingRunnable implements Runnable {

    final BizDetailLoadThread loadThread;

    ShowWaitingRunnable(BizDetailLoadThread loadThread) {
        this.loadThread = loadThread;
    }

    @Override
    public void run() {
        LinearLayout wattingLayout = (LinearLayout) loadThread.fragment.rootView.findViewById(R.id.linearLayout_waitting);
        LinearLayout bodyLayout = (LinearLayout) loadThread.fragment.rootView.findViewById(R.id.linearLayout_biz);
        bodyLayout.setVisibility(View.GONE);
        wattingLayout.removeAllViews();
        wattingLayout.addView(View.inflate(loadThread.fragment.rootView.getContext(), R.layout.watting_item, null));
    }
}
