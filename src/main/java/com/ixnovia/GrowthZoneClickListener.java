/*
 * Sliding-menu click handler that lazily creates the growth-zone page and caches it under key 6 of
 * the activity's fragmentCache. It then asks the fragment currently in the container to switch to
 * that page and closes the menu.
 */
package com.ixnovia;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;

/**
 * Switches to the growth zone fragment and shows the content.
 */
class GrowthZoneClickListener implements View.OnClickListener {
    final MainActivity activity;

    GrowthZoneClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Key 6 is also used by GrowthZoneMenuClickListener, so both handlers reach the same
        // instance.
        Fragment targetFragment = activity.fragmentCache.get(6);
        if (targetFragment == null) {
            targetFragment = new GrowthZoneFragment();
            activity.fragmentCache.put(6, targetFragment);
        }
        FragmentManager manager = activity.getSupportFragmentManager();
        Fragment currentFragment = manager.findFragmentById(R.id.fragment_container);
        if (targetFragment != null && targetFragment instanceof BaseFragment) {
            // Precondition: the fragment in fragment_container must be a BaseFragment, or this
            // cast throws; the switch is delegated to it.
            BaseFragment baseFragment = (BaseFragment) currentFragment;
            baseFragment.switchFragment(targetFragment, true);
        }
        activity.slidingMenu.showContent();
    }
}
