/*
 * Runnable posted by NetAddLoader just before a new package query. On the handler's thread it
 * replaces the content of all three package sections with a waiting view, which the list or empty
 * updater removes later.
 */
package com.ixnovia;

import android.view.View;
import android.widget.LinearLayout;

/**
 * 显示等待
 */
class NetAddWaitingUpdater implements Runnable {

    /**
     * 持有者
     */
    private final NetAddLoader loader;

    /**
     * @param l
     */
    NetAddWaitingUpdater(NetAddLoader l) {
        super();
        loader = l;
    }


    public void run() {
        LinearLayout linearLayout1 = (LinearLayout) loader.fragment.rootView
                .findViewById(R.id.linearLayout_net_add_pack1);
        LinearLayout linearLayout2 = (LinearLayout) loader.fragment.rootView
                .findViewById(R.id.linearLayout_net_add_pack2);
        LinearLayout linearLayout3 = (LinearLayout) loader.fragment.rootView
                .findViewById(R.id.linearLayout_net_add_pack3);

        // 清空原有内容
        linearLayout1.removeAllViews();
        linearLayout2.removeAllViews();
        linearLayout3.removeAllViews();
        // A separate waiting view is inflated for each section, because an Android view can have
        // only one parent.
        linearLayout1.addView(View.inflate(loader.fragment.rootView.getContext(),
                R.layout.watting_item, null));
        linearLayout2.addView(View.inflate(loader.fragment.rootView.getContext(),
                R.layout.watting_item, null));
        linearLayout3.addView(View.inflate(loader.fragment.rootView.getContext(),
                R.layout.watting_item, null));
    }
}
