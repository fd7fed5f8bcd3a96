/*
 * Replaces the contents of the charge-info layout with one plain TextView showing the given text.
 * Earlier children are cleared first, so repeated posts show only the latest text.
 */
package com.ixnovia;

import android.widget.LinearLayout;
import android.widget.TextView;

 class ChargeInfoUpdater implements Runnable {
  final String text;
  final ChargeFragment fragment;

 ChargeInfoUpdater(ChargeFragment chargefragment, String s) {
     fragment = chargefragment;
     text = s;
 }

 @Override
 public void run() {
     LinearLayout linearlayout = 
         (LinearLayout)fragment.rootView.findViewById(R.id.linearLayout_charge_info);
     linearlayout.removeAllViews();
     TextView textview = new TextView(fragment.rootView.getContext());
     textview.setText(text);
     linearlayout.addView(textview);
     }
     }
