/*
 * Puts the detail page into its loading state. The detail layout is hidden and the waiting
 * container is refilled with a freshly inflated waiting item.
 */
package com.ixnovia;

import android.view.View;
import android.widget.LinearLayout;

class ShowLoadingRunnable implements Runnable {
    final DetailLoadThread task;

    ShowLoadingRunnable(DetailLoadThread _task) {
        this.task = _task;
    }

    @Override
    public void run() {
        ((LinearLayout) task.fragment.rootView.findViewById(R.id.linearLayout_integral_detail)).setVisibility(View.GONE);
        LinearLayout ll = ((LinearLayout) task.fragment.rootView.findViewById(R.id.linearLayout_waitting));
        // Emptying the container first keeps repeated calls from stacking two waiting items.
        ll.removeAllViews();
        ll.addView(View.inflate(task.fragment.rootView.getContext(), R.layout.watting_item, null));
    }
}
