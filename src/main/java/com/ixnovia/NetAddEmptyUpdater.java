/*
 * Runnable posted by NetAddLoader when there is no usable package data. On the handler's thread it
 * replaces the content of each of the three package sections with a placeholder saying nothing is
 * available.
 */
package com.ixnovia;

import android.widget.LinearLayout;

/**
 * 用户无可用套餐
 */
class NetAddEmptyUpdater implements Runnable {
    /**
     * 持有者
     */
    final NetAddLoader loader;


    NetAddEmptyUpdater(NetAddLoader l) {
        super();
        loader = l;
    }

    public void run() {
        LinearLayout linearLayout1 = (LinearLayout) loader.fragment.rootView
                .findViewById(R.id.linearLayout_net_add_pack1);
        // Each section is emptied first, so the waiting view or older items are gone before the
        // placeholder is added.
        linearLayout1.removeAllViews();
        linearLayout1.addView(loader.fragment.createNetPlaceholder("暂无可选全时段套餐"));
        LinearLayout linearLayout2 = (LinearLayout) loader.fragment.rootView
                .findViewById(R.id.linearLayout_net_add_pack2);
        linearLayout2.removeAllViews();
        linearLayout2.addView(loader.fragment.createNetPlaceholder("暂无可选叠加包"));
        LinearLayout linearLayout3 = (LinearLayout) loader.fragment.rootView
                .findViewById(R.id.linearLayout_net_add_pack3);
        linearLayout3.removeAllViews();
        linearLayout3.addView(loader.fragment.createNetPlaceholder("暂无可选分时段套餐"));
    }
}
