package com.ixnovia;

import android.view.View;

/**
 * Clears the cached activity reply and reloads the data.
 */
class ResetClickListener implements View.OnClickListener {
    final MarketingActivitiesFragment fragment;

    ResetClickListener(MarketingActivitiesFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * activityJson is cleared before reloadData, so the reload queries again.
     */
    @Override
    public void onClick(View v) {
        fragment.activityJson = null;
        fragment.reloadData();
    }
}
