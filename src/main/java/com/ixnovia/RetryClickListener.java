package com.ixnovia;

import android.view.View;

/**
 * Retry button: passes the fragment's TAG to retryLoad.
 */
class RetryClickListener implements View.OnClickListener {
    final IntegralExchangeFragment fragment;

    RetryClickListener(IntegralExchangeFragment _fragment) {
        this.fragment = _fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.retryLoad(IntegralExchangeFragment.TAG);
    }
}
