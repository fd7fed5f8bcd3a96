/*
 * A tap on reload shows the waiting view and asks the data manager to query points again.
 */
package com.ixnovia;

import android.view.View;

class ReloadClickListener implements View.OnClickListener {
    final IntegralExchangeFragment fragment;

    ReloadClickListener(IntegralExchangeFragment _fragment) {
        this.fragment = _fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.showWaiting();
        // The two arguments are one minute and ten minutes in milliseconds: 60000 and 600000.
        fragment.dataManager.queryPoints(1 * 60 * 1000L, 10 * 60 * 1000L);
    }
}
