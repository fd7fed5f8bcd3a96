package com.ixnovia;

import android.view.View;

/**
 * Clears the business type filter and reloads the data.
 */
class ResetClickListener implements View.OnClickListener {
    final MarketingActivitiesFragment fragment;

    ResetClickListener(MarketingActivitiesFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * The filter is cleared before reloadData, so the reload sees the cleared value.
     */
    @Override
    public void onClick(View v) {
        fragment.bizType = null;
        fragment.reloadData();
    }
}
