/*
 * Clears any no-result message and attaches the loading footer to the exchange list.
 * IntegralPageParseRunnable removes that footer again.
 */
package com.ixnovia;

class ShowIntegralFooterRunnable implements Runnable {
    final IntegralExchangeFragment fragment;

    ShowIntegralFooterRunnable(IntegralExchangeFragment _fragment) {
        this.fragment = _fragment;
    }

    @Override
    public void run() {
        fragment.noResultLayout.removeAllViews();
        fragment.exchangeListView.addFooterView(fragment.exchangeFooter);
    }
}
