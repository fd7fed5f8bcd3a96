/*
 * Clears the timeline container on the UI thread once the query returns, which removes the waiting
 * item before the fill or empty task fills the container again.
 */
package com.ixnovia;

import android.widget.LinearLayout;

class HideTimeLineWaitingTask implements Runnable {
    final TimeLineLoadThread loader;

    HideTimeLineWaitingTask(TimeLineLoadThread bgthread) {
        loader = bgthread;
    }

    public void run() {
        LinearLayout timeLineLayout = (LinearLayout)loader.fragment.rootView.findViewById(R.id.linearLayout_time_line_pack);
        timeLineLayout.removeAllViews();
    }
}
