/*
 * Hides the offering list and puts one inflated waiting item into the waiting container while
 * BizListLoadThread queries the server.
 */
package com.ixnovia;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

class ShowBizWaitingTask implements Runnable {
    final BizListLoadThread loader;

    ShowBizWaitingTask(BizListLoadThread bgthread) {
        loader = bgthread;
    }

    public void run() {
        ((ListView)loader.fragment.rootView.findViewById(R.id.tariff_optimize_list)).setVisibility(View.GONE);
        LinearLayout vitems_list = (LinearLayout)loader.fragment.rootView.findViewById(R.id.linearLayout_waitting);
        // The container is cleared first so that repeated loads don't stack several waiting items.
        vitems_list.removeAllViews();
        vitems_list.addView(View.inflate(loader.fragment.rootView.getContext(), R.layout.watting_item, null));
    }
}
