/*
 * On a retry tap, asks the timeline fragment to open the page registered under its TAG.
 */
package com.ixnovia;

import android.view.View;

class TimeLineRetryClickListener implements View.OnClickListener {
    final TimeLineFragment fragment;

    TimeLineRetryClickListener(TimeLineFragment bgfragment) {
        fragment = bgfragment;
    }

    public void onClick(View view) {
       fragment.openPage(fragment.TAG);
    }
}
