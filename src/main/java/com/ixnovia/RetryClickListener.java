package com.ixnovia;

import android.view.View;

/**
 * Share button (imageView_top_share): passes the fragment's TAG to openPage.
 */
class RetryClickListener implements View.OnClickListener {
    final IntegralExchangeFragment fragment;

    RetryClickListener(IntegralExchangeFragment _fragment) {
        this.fragment = _fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.openPage(IntegralExchangeFragment.TAG);
    }
}
