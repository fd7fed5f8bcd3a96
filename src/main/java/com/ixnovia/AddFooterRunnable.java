/*
 * Replaces the content of the three integral containers with one message. It looks up the exchange
 * list, the rank list and the scroll view from the fragment's root view and stores them back into
 * the fragment's fields. It then gives each container its own new TextView carrying the message.
 * It creates and attaches views, so it must run on the UI thread.
 */
package com.ixnovia;

import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

class AddFooterRunnable implements Runnable {

    final IntegralExchangeFragment fragment;
    final String message;

    AddFooterRunnable(IntegralExchangeFragment _fragment, String _message) {
        fragment = _fragment;
        message = _message;
    }

    @Override
    public void run() {
        fragment.exchangeListView = (ListView) fragment.rootView.findViewById(R.id.integral_list);
        fragment.rankListView = (ListView) fragment.rootView.findViewById(R.id.integral_rank);
        fragment.myScrollView = (ScrollView) fragment.rootView.findViewById(R.id.integral_my);
        // Only the scroll view is emptied. addFooterView adds rather than replaces, so the two
        // lists keep any footers they already have, and running this twice leaves two messages
        // under each list.
        fragment.myScrollView.removeAllViews();
        // Each container gets its own TextView because an Android view can have only one parent.
        TextView tip1 = new TextView(fragment.rootView.getContext());
        tip1.setText(message);
        fragment.exchangeListView.addFooterView(tip1);
        TextView tip2 = new TextView(fragment.rootView.getContext());
        tip2.setText(message);
        fragment.rankListView.addFooterView(tip2);
        TextView tip3 = new TextView(fragment.rootView.getContext());
        tip3.setText(message);
        fragment.myScrollView.addView(tip3);
    }
}
