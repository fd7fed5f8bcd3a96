/*
 * Sets a title text view and a percent text view on the UI thread. The percent is the Double's
 * string form with "%" appended: 12.5 becomes "12.5%", and null becomes "null%".
 */
package com.ixnovia;

import android.widget.TextView;

class HomeUsageTextRunnable implements Runnable {

    final AreaTrafficLoader outer;
    final TextView titleView;
    final String title;
    final TextView percentView;
    final Double percent;

    HomeUsageTextRunnable(AreaTrafficLoader outer, TextView titleView, String title, TextView percentView, Double percent) {
        this.outer = outer;
        this.titleView = titleView;
        this.title = title;
        this.percentView = percentView;
        this.percent = percent;
    }

    @Override
    public void run() {
        titleView.setText(title);
        percentView.setText(percent + "%");
    }

}
