/*
 * Fills the tariff title and content with cannot-fetch messages; TariffLoadThread2 posts it when
 * no network is available.
 */
package com.ixnovia;

import android.widget.TextView;

class ShowTariffErrorTask implements Runnable {
    final TariffLoadThread2 loader;

    ShowTariffErrorTask(TariffLoadThread2 bgthread) {
        loader = bgthread;
    }

    public void run() {
        ((TextView)loader.fragment.rootView.findViewById(R.id.linearLayout_biz_view_title)).setText("无法获取该资费");
        ((TextView)loader.fragment.rootView.findViewById(R.id.linearLayout_biz_view_content)).setText( "无法获取该资费的详细介绍");
    }
}
