/*
 * Menu click handler that fetches or creates the tariff-cloud page under fragmentCache key 7. It
 * asks the fragment now in the container to switch to that page, then closes the sliding menu. It
 * follows the same flow as TariffCloudClickListener.
 */
package com.ixnovia;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;

/**
 * Switches to the tariff cloud fragment and shows the content.
 */
class TariffCloudButtonListener implements View.OnClickListener {
    final MainActivity activity;

    TariffCloudButtonListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Key 7 is shared with TariffCloudClickListener and TariffCloudMenuClickListener, so all
        // three show one instance.
        Fragment targetFragment = activity.fragmentCache.get(7);
        if (targetFragment == null) {
            targetFragment = new TariffCloudFragment();
            activity.fragmentCache.put(7, targetFragment);
        }
        FragmentManager manager = activity.getSupportFragmentManager();
        Fragment currentFragment = manager.findFragmentById(R.id.fragment_container);
        if (targetFragment != null && targetFragment instanceof BaseFragment) {
            // Requires a BaseFragment in fragment_container, or this cast throws; the switch is
            // delegated to it.
            BaseFragment baseFragment = (BaseFragment) currentFragment;
            baseFragment.switchFragment(targetFragment, true);
        }
        activity.slidingMenu.showContent();
    }
}
