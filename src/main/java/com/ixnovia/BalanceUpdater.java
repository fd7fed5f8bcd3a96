/*
 * Renders a balance and its list of charge items into the charge fragment's views. The balance is
 * formatted once and written to two text views. Its sign and size then choose the colour or the
 * text size. The item list is rebuilt from scratch, and a status message is set for low or
 * negative balances.
 */
package com.ixnovia;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrara.ixnovia.model.ResultHolder;

import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.List;

class BalanceUpdater implements Runnable {
    final ChargeFragment fragment;
    final List items;
    final double balance;

    BalanceUpdater(ChargeFragment fragment, double d, List items) {
        this.fragment = fragment;
        balance = d;
        this.items = items;
    }

    @Override
    public void run() {
        // The pattern keeps two decimals and at least one integer digit, so 5 gives "5.00" and
        // 0.456 gives "0.46".
        DecimalFormat df = new DecimalFormat("#0.00");
        String s = df.format(balance);
        TextView textview1 = (TextView) this.fragment.rootView.findViewById(R.id.textView_charge_month_balance);
        // Only the month view gets the fixed suffix character; the other view shows the bare
        // number.
        textview1.setText((new StringBuilder(s)).append("\u5143").toString());
        TextView textview = (TextView) this.fragment.rootView.findViewById(R.id.textView_charge_balance);
        textview.setText(s);
        int i;
        // A negative balance gets the warning colour and keeps its current text size; the size
        // steps below run only for zero or positive balances.
        if (balance < 0.0D) {
            i = this.fragment.resources.getColor(R.color.red_warn);
            textview.setTextColor(i);
            textview1.setTextColor(i);
        } else {
            // Wider numbers get smaller text: 2500 uses sp36, 25000 uses sp32 and 250000 uses
            // sp30, while anything under 1000 keeps the layout's size.
            if ((balance >= 1000D && balance < 10000D) || (balance <= -100D && balance > -1000D)) {
                textview.setTextSize(this.fragment.dimenToDp(this.fragment.rootView.getContext(), R.dimen.sp36));
            } else if ((balance >= 10000D && balance < 100000D) || (balance <= -1000D && balance > -10000D)) {
                textview.setTextSize(this.fragment.dimenToDp(this.fragment.rootView.getContext(), R.dimen.sp32));
            } else if (balance >= 100000D || balance <= -10000D) {
                textview.setTextSize(this.fragment.dimenToDp(this.fragment.rootView.getContext(), R.dimen.sp30));
            }
        }
        LinearLayout linearlayout = (LinearLayout) this.fragment.rootView.findViewById(R.id.linearLayout_balance_info);
        // The layout is cleared first so repeated runs don't stack old rows; a null or empty list
        // leaves it empty.
        linearlayout.removeAllViews();
        if (this.items != null && this.items.size() > 0) {
            ResultHolder resultholder;
            for (Iterator<ResultHolder> iterator = this.items.iterator(); iterator.hasNext(); linearlayout.addView(this.fragment.createChargeItem(resultholder)))
                resultholder = (ResultHolder) iterator.next();
        }
        TextView textview2 = (TextView) this.fragment.rootView.findViewById(R.id.textView_charge_msg);
        textview2.setVisibility(View.VISIBLE);
        // The message view is made visible for every balance, but only balances below 10 set its
        // text and background. A balance of 10 or more keeps whatever the view held before.
        if (balance >= 0.0D && balance < 10D) {
            textview2.setBackgroundResource(R.drawable.orange);
            textview2.setText("\u8BDD\u8D39\u4E0D\u8DB3");
        } else if (balance < 0.0D) {
            textview2.setBackgroundResource(R.drawable.red);
            textview2.setText("\u8BDD\u8D39\u900F\u652F");
        }
    }
}
