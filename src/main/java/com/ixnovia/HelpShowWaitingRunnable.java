/*
 * Puts the help screen into its loading state before the fetch. Any net-error view is detached
 * from topLayout and helpView is nulled, the list layout is hidden, and the waiting container gets
 * a fresh watting_item view.
 */
package com.ixnovia;

import android.view.View;
import android.widget.LinearLayout;

class HelpShowWaitingRunnable implements Runnable {

    final HelpLoadThread loadThread;

    HelpShowWaitingRunnable(HelpLoadThread loadThread) {
        this.loadThread = loadThread;
    }

    @Override
    public void run() {
        if (loadThread.fragment.helpView != null) {
            loadThread.topLayout.removeView(loadThread.fragment.helpView);
            // With helpView null, the empty runnable can draw again, and a later net error
            // inflates a new view.
            loadThread.fragment.helpView = null;
        }
        loadThread.listLayout.setVisibility(View.GONE);
        LinearLayout waittingLayout = (LinearLayout) loadThread.fragment.rootView.findViewById(R.id.linearLayout_waitting);
        waittingLayout.removeAllViews();
        waittingLayout.addView(
                View.inflate(
                        loadThread.fragment.rootView.getContext(),
                        R.layout.watting_item,
                        null
                )
        );
    }
}
