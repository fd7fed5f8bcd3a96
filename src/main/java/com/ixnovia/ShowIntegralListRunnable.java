/*
 * Runs once the points balance is known. It reveals the integral layout, clears the waiting view
 * and shows the balance. It then either starts loading each list or redraws that list's adapter,
 * and finally installs the scroll and item-click listeners on both lists. Each listener keeps this
 * runnable as its parent so it can reach the fragment and the balance.
 */
package com.ixnovia;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

class ShowIntegralListRunnable implements Runnable {
    final IntegralExchangeFragment fragment;
    final int integral;

    ShowIntegralListRunnable(IntegralExchangeFragment _fragment, int _integral) {
        this.fragment = _fragment;
        this.integral = _integral;
    }

    @Override
    public void run() {
        ((LinearLayout) fragment.rootView.findViewById(R.id.linearLayout_integral)).setVisibility(View.VISIBLE);
        ((LinearLayout) fragment.rootView.findViewById(R.id.linearLayout_watting)).removeAllViews();
        String integralStr = Integer.toString(integral);
        ((TextView) fragment.rootView.findViewById(R.id.integral)).setText(integralStr);

        // A null or empty list starts a fresh load; a list that already has rows is only redrawn.
        if (fragment.exchangeList == null || fragment.exchangeList.size() <= 0) {
            fragment.refreshRank(fragment.exchangeList, fragment.subscriberId, integral);
        } else {
            fragment.exchangeAdapter.notifyDataSetChanged();
        }

        if (fragment.rankList == null || fragment.rankList.size() <= 0) {
            fragment.refreshExchange(fragment.rankList, fragment.subscriberId, integral);
        } else {
            fragment.rankAdapter.notifyDataSetChanged();
        }

        // The scroll listeners pass this runnable's integral on each page request, so the balance
        // shown here is the one used for paging.
        fragment.exchangeListView.setOnScrollListener(new IntegralScrollListener(this));

        fragment.rankListView.setOnScrollListener(new RankScrollListener(this));

        fragment.exchangeListView.setOnItemClickListener(new IntegralItemClickListener(this));

        fragment.rankListView.setOnItemClickListener(new RankItemClickListener(this));
    }
}
