/*
 * Runnable that resets a count label to the literal "(0)", the same "(n)" form
 * IntegralRecordRenderer writes.
 */
package com.ixnovia;

import android.widget.TextView;

/**
 * Sets the count text to zero.
 */
class EmptyCountUpdater implements Runnable {
    final IntegralExchangeFragment fragment;
    final TextView countView;

    EmptyCountUpdater(IntegralExchangeFragment fragment, TextView countView) {
        this.fragment = fragment;
        this.countView = countView;
    }

    @Override
    public void run() {
        countView.setText("(0)");
    }
}
