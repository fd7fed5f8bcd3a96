package com.ixnovia;

import android.view.View;

/**
 * Handles the marketing button click.
 */
class MarketingClickListener implements View.OnClickListener {
    final MarketingActivitiesFragment fragment;

    MarketingClickListener(MarketingActivitiesFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Share button: every click passes the same MarketingActivitiesFragment.TAG constant to openPage.
     */
    @Override
    public void onClick(View v) {
        fragment.openPage(MarketingActivitiesFragment.TAG);
    }
}
