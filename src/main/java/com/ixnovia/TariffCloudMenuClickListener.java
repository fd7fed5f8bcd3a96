/*
 * Push-dialog entry to the tariff-cloud page, reusing fragmentCache key 7 from the other
 * tariff-cloud listeners. It closes the push dialog and replaces the container directly through
 * the fragment manager passed in, without BaseFragment.switchFragment or animations.
 */
package com.ixnovia;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;

/**
 * Dismisses the push dialog and switches to the tariff cloud fragment.
 */
class TariffCloudMenuClickListener implements View.OnClickListener {
    final MainActivity activity;
    final FragmentManager fragmentManager;

    TariffCloudMenuClickListener(MainActivity activity, FragmentManager fragmentManager) {
        this.activity = activity;
        this.fragmentManager = fragmentManager;
    }

    @Override
    public void onClick(View v) {
        Fragment targetFragment = activity.fragmentCache.get(7);
        if (targetFragment == null) {
            targetFragment = new TariffCloudFragment();
            activity.fragmentCache.put(7, targetFragment);
        }
        activity.pushDialog.dismiss();
        // No addToBackStack call is made, so this replace is not recorded for Back.
        fragmentManager.beginTransaction()
                .replace(R.id.fragment_container, targetFragment)
                .commit();
    }
}
