/*
 * Undoes ShowBizWaitingTask on the UI thread after the list query returns: it clears the waiting
 * container and shows the list view again, whatever the reply.
 */
package com.ixnovia;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

class HideBizWaitingTask implements Runnable {
    final BizListLoadThread loader;

    HideBizWaitingTask(BizListLoadThread bgthread) {
        loader = bgthread;
    }

    public void run() {
        LinearLayout waittingLayout =	(LinearLayout)loader.fragment.rootView.findViewById(R.id.linearLayout_waitting);
	    waittingLayout.removeAllViews();
	    ListView bizListView	=	(ListView)loader.fragment.rootView.findViewById(R.id.tariff_optimize_list);
	    bizListView.setVisibility(View.VISIBLE);
    }
}
