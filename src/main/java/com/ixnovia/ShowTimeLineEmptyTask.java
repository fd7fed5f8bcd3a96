/*
 * Replaces the timeline container's contents with one placeholder item from buildTariffItem.
 * TimeLineLoadThread posts it when it has no reply or can't parse the reply.
 */
package com.ixnovia;

import android.widget.LinearLayout;

class ShowTimeLineEmptyTask implements Runnable {
    final TimeLineLoadThread loader;

    ShowTimeLineEmptyTask(TimeLineLoadThread bgthread) {
        loader = bgthread;
    }

    public void run() {
        LinearLayout timeLineLayout = (LinearLayout)loader.fragment.rootView.findViewById(R.id.linearLayout_time_line_pack);
        timeLineLayout.removeAllViews();
        timeLineLayout.addView(loader.fragment.buildTariffItem("暂无记录显示"));
    }
}
