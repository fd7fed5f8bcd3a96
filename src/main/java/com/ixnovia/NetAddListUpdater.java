/*
 * Runnable posted by NetAddLoader after the JSON has been split into packageList, summaryList and
 * feeList. On the handler's thread it fills the three package sections from those lists, or puts a
 * placeholder in any section whose list is empty.
 */
package com.ixnovia;

import android.widget.LinearLayout;

/**
 * 刷新数据
 */
class NetAddListUpdater implements Runnable {
    /**
     * 持有者
     */
    final NetAddLoader loader;


    NetAddListUpdater(NetAddLoader l) {
        super();
        loader = l;
    }

    public void run() {
        LinearLayout linearLayout1 = (LinearLayout) loader.fragment.rootView
                .findViewById(R.id.linearLayout_net_add_pack1);
        // Emptying each section first removes the waiting view that NetAddWaitingUpdater put
        // there.
        linearLayout1.removeAllViews();
        if (loader.fragment.packageList.size() > 0) {
            // The first section uses the lib drawable, while the other two sections both use lib2.
            loader.fragment.fillPackageItems(loader.fragment.packageList, linearLayout1, R.drawable.lib);
        } else {
            linearLayout1.addView(loader.fragment.createNetPlaceholder("暂无可选全时段套餐"));
        }
        LinearLayout linearLayout2 = (LinearLayout) loader.fragment.rootView
                .findViewById(R.id.linearLayout_net_add_pack2);
        linearLayout2.removeAllViews();
        // Each list goes to its own section: packageList to pack1, summaryList to pack2 and
        // feeList to pack3.
        if (loader.fragment.summaryList.size() > 0) {
            loader.fragment.fillPackageItems(loader.fragment.summaryList, linearLayout2, R.drawable.lib2);
        } else {
            linearLayout2.addView(loader.fragment.createNetPlaceholder("暂无可选叠加包"));
        }
        LinearLayout linearLayout3 = (LinearLayout) loader.fragment.rootView
                .findViewById(R.id.linearLayout_net_add_pack3);
        linearLayout3.removeAllViews();
        if (loader.fragment.feeList.size() > 0) {
            loader.fragment.fillPackageItems(loader.fragment.feeList, linearLayout3, R.drawable.lib2);
        } else {
            linearLayout3.addView(loader.fragment.createNetPlaceholder("暂无可选分时段套餐"));
        }
    }
}
