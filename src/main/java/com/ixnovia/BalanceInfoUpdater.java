/*
 * Replaces whatever is in the charge fragment's balance-info layout with one plain TextView that
 * holds the given text. It is packaged as a Runnable so a caller can post it.
 */
package com.ixnovia;

import android.widget.LinearLayout;
import android.widget.TextView;

 class BalanceInfoUpdater implements Runnable {
    final String text;
    final ChargeFragment fragment;

    BalanceInfoUpdater(ChargeFragment chargefragment, String s) {
        fragment = chargefragment;
        text = s;
    }

    @Override
    public void run() {
        LinearLayout linearlayout = (LinearLayout)fragment.rootView
            .findViewById(R.id.linearLayout_balance_info);
        TextView view; 
        linearlayout.removeAllViews();
        view = new TextView(fragment.rootView.getContext());
        view.setText(text);
        linearlayout.addView(view);
        }
    }
