/*
 * Shows the tariff detail layout and clears the waiting container, undoing ShowTariffWaitingTask.
 * It is posted even when no query ran because fragment.data was null.
 */
package com.ixnovia;

import android.view.View;
import android.widget.LinearLayout;

class ShowTariffContentTask implements Runnable {
    final TariffLoadThread2 loader;

    ShowTariffContentTask(TariffLoadThread2 bgthread) {
        loader = bgthread;
    }

    public void run() {
        LinearLayout vitems_list = (LinearLayout)loader.fragment.rootView.findViewById(R.id.linearLayout_waitting);
        ((LinearLayout)loader.fragment.rootView.findViewById(R.id.linearLayout_biz)).setVisibility(View.VISIBLE);
        vitems_list.removeAllViews();
    }
}
