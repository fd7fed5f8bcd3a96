/*
 * Click handler that brings up the tariff-cloud page through the current BaseFragment's
 * switchFragment and then closes the sliding menu. It performs the same steps, with the same cache
 * key 7, as TariffCloudButtonListener.
 */
package com.ixnovia;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;

/**
 * Switches to the tariff cloud fragment and shows the content.
 */
class TariffCloudClickListener implements View.OnClickListener {
    final MainActivity activity;

    TariffCloudClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Switch to the tariff cloud fragment
        Fragment targetFragment = activity.fragmentCache.get(7);
        // Created only on the first click; later clicks reuse the cached instance.
        if (targetFragment == null) {
            targetFragment = new TariffCloudFragment();
            activity.fragmentCache.put(7, targetFragment);
        }
        FragmentManager manager = activity.getSupportFragmentManager();
        Fragment currentFragment = manager.findFragmentById(R.id.fragment_container);
        if (targetFragment != null && targetFragment instanceof BaseFragment) {
            // The fragment in the container must be a BaseFragment for this cast.
            BaseFragment baseFragment = (BaseFragment) currentFragment;
            baseFragment.switchFragment(targetFragment, true);
        }
        // Runs last, after the switch has been requested, so the menu closes onto the new page.
        activity.slidingMenu.showContent();
    }
}
