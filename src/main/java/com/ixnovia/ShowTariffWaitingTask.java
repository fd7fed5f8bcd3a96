/*
 * Hides the tariff detail layout and puts one inflated waiting item in the waiting container while
 * TariffLoadThread2 queries tariff info.
 */
package com.ixnovia;

import android.view.View;
import android.widget.LinearLayout;

class ShowTariffWaitingTask implements Runnable {
    final TariffLoadThread2 loader;

    ShowTariffWaitingTask(TariffLoadThread2 bgthread) {
        loader = bgthread;
    }

    public void run() {
        LinearLayout vitems_list = (LinearLayout)loader.fragment.rootView.findViewById(R.id.linearLayout_waitting);
        ((LinearLayout)loader.fragment.rootView.findViewById(R.id.linearLayout_biz)).setVisibility(View.GONE);
        // The container is cleared first so that a repeated load doesn't stack waiting items.
        vitems_list.removeAllViews();
        vitems_list.addView(View.inflate(loader.fragment.rootView.getContext(), R.layout.watting_item, null));
    }
}
