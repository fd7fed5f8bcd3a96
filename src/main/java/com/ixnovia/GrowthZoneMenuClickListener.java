/*
 * Push-dialog entry to the growth-zone page. It shares cache key 6 with GrowthZoneClickListener,
 * so both show one fragment instance, and it swaps the page in with a plain replace transaction
 * instead of BaseFragment.switchFragment.
 */
package com.ixnovia;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;

/**
 * Dismisses the push dialog and switches to the growth zone fragment.
 */
class GrowthZoneMenuClickListener implements View.OnClickListener {
    final MainActivity activity;
    final FragmentManager fragmentManager;

    GrowthZoneMenuClickListener(MainActivity activity, FragmentManager fragmentManager) {
        this.activity = activity;
        this.fragmentManager = fragmentManager;
    }

    @Override
    public void onClick(View v) {
        Fragment targetFragment = activity.fragmentCache.get(6);
        if (targetFragment == null) {
            targetFragment = new GrowthZoneFragment();
            activity.fragmentCache.put(6, targetFragment);
        }
        // Dismissed before the commit; the replace itself is applied asynchronously by the
        // fragment manager.
        activity.pushDialog.dismiss();
        fragmentManager.beginTransaction()
                .replace(R.id.fragment_container, targetFragment)
                .commit();
    }
}
