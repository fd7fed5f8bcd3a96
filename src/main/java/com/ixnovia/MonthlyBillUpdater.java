/*
 * UI task that shows the fragment's balance with two decimals, plus a price band. Below 108 the
 * band is 18-89元, from 108 up to 258 it is 108-258元, and from 258 upward it is 258元以上.
 */
package com.ixnovia;

import android.widget.TextView;

import java.text.DecimalFormat;

class MonthlyBillUpdater implements Runnable {
    final MonthlyBillLoader loader;

    MonthlyBillUpdater(MonthlyBillLoader loader) {
        this.loader = loader;
    }

    @Override
    public void run() {
        // Example: a balance of 75.5 shows as "75.50" in the 18-89元 band.
        DecimalFormat dFormat = new DecimalFormat("#0.00");
        ((TextView) loader.fragment.recommendView.findViewById(R.id.month_bill_per)).setText(dFormat.format(loader.fragment.balance));


        String level = "18-89元";
        if (loader.fragment.balance >= 108 && loader.fragment.balance < 258) {
            level = "108-258元";
        } else if (loader.fragment.balance >= 258) {
            level = "258元以上";
        }

        ((TextView) loader.fragment.recommendView.findViewById(R.id.recommend_level)).setText(level);


    }
}
