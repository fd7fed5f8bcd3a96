/*
 * Sets the tariff title to a no-info message when the reply parses but has no "pri" object; the
 * other fields keep their current text.
 */
package com.ixnovia;

import android.widget.TextView;

class ShowNoTariffInfoTask implements Runnable {
    final TariffLoadThread2 loader;

    ShowNoTariffInfoTask(TariffLoadThread2 bgthread) {
        loader = bgthread;
    }

    public void run() {
        ((TextView)loader.fragment.rootView.findViewById(R.id.linearLayout_biz_view_title)).setText("暂无该资费信息");
    }
}
