/*
 * Clears the timeline container and puts one inflated waiting item in it; TimeLineLoadThread posts
 * it just before a server query, when no cached reply exists.
 */
package com.ixnovia;

import android.view.View;
import android.widget.LinearLayout;

class ShowTimeLineWaitingTask implements Runnable {
    final TimeLineLoadThread loader;

    ShowTimeLineWaitingTask(TimeLineLoadThread bgthread) {
        loader = bgthread;
    }

    public void run() {
        LinearLayout timeLineLayout = (LinearLayout)loader.fragment.rootView.findViewById(R.id.linearLayout_time_line_pack);
        timeLineLayout.removeAllViews();
        timeLineLayout.addView(View.inflate(loader.fragment.rootView.getContext(), R.layout.watting_item, null));
    }
}
