/*
 * Posted by CallDaysLoader once the items are ready: removes the waiting views, shows the day list
 * and binds the fragment's adapter to it.
 */
package com.ixnovia;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

class CallDaysListUpdater implements Runnable {
    final CallDaysLoader parent;

    CallDaysListUpdater(CallDaysLoader p) {
        parent = p;
    }

    @Override
    public void run() {
        // 隐藏等待视图
        ((LinearLayout) parent.fragment.rootView
                .findViewById(R.id.linearLayout_waitting))
                .removeAllViews();
        final ListView listView = (ListView) parent.fragment.rootView
                .findViewById(R.id.listView_net_days);
        listView.setVisibility(View.VISIBLE);
        listView.setAdapter(parent.fragment.adapter);
    }
}
