/*
 * Clears the message in noResultLayout2 and attaches rankFooter to the rank list.
 * RankPageParseRunnable removes that footer again.
 */
package com.ixnovia;

class ShowRankFooterRunnable implements Runnable {
    final IntegralExchangeFragment fragment;

    ShowRankFooterRunnable(IntegralExchangeFragment _fragment) {
        this.fragment = _fragment;
    }

    @Override
    public void run() {
        fragment.noResultLayout2.removeAllViews();
        fragment.rankListView.addFooterView(fragment.rankFooter);
    }
}
