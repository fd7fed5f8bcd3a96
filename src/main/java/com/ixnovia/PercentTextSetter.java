/*
 * Sets a title and a percentage label together in one run. The Double is appended with %, so 12.0
 * shows as 12.0% and a null percent as null%.
 */
package com.ixnovia;

import android.widget.TextView;

class PercentTextSetter implements Runnable {
    final TextView titleView;
    final String titleText;
    final TextView percentView;
    final Double percent;
    final AreaTrafficLoader owner;

    PercentTextSetter(AreaTrafficLoader owner, TextView titleView, String titleText, TextView percentView, Double percent) {
        this.owner = owner;
        this.titleView = titleView;
        this.titleText = titleText;
        this.percentView = percentView;
        this.percent = percent;
    }

    public void run() {
        titleView.setText(titleText);
        percentView.setText(percent + "%");
    }
}
