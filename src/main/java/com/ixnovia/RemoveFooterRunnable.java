/*
 * Takes the loading footers off both lists. Removing a footer that is not attached just returns
 * false, so this can run in any state.
 */
package com.ixnovia;

class RemoveFooterRunnable implements Runnable {

    final IntegralExchangeFragment fragment;

    RemoveFooterRunnable(IntegralExchangeFragment _fragment) {
        fragment = _fragment;
    }

    @Override
    public void run() {
        fragment.exchangeListView.removeFooterView(fragment.exchangeFooter);
        fragment.rankListView.removeFooterView(fragment.rankFooter);
    }
}
