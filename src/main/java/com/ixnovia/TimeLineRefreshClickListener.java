/*
 * Clears the cached timeline reply, then reloads; TimeLineLoadThread queries the server only while
 * that cache is null, so the order matters.
 */
package com.ixnovia;

import android.view.View;

class TimeLineRefreshClickListener implements View.OnClickListener {
    final TimeLineFragment fragment;

    TimeLineRefreshClickListener(TimeLineFragment bgfragment) {
        fragment = bgfragment;
    }

    public void onClick(View view) {
        fragment.timeLineJson = null;
        fragment.loadTimeLine();
    }
}
