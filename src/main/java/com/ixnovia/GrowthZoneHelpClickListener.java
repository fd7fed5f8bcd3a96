/*
 * Opens the growth zone help page. GrowthZoneHelpFragment is created on the first tap and kept on
 * the parent fragment, so later taps reuse the same instance.
 */
package com.ixnovia;

import android.view.View;

class GrowthZoneHelpClickListener implements View.OnClickListener{
    final GrowthZoneFragment fragment;
    GrowthZoneHelpClickListener(GrowthZoneFragment fragment){this.fragment=fragment;}

    public void onClick(View view) {
        if (null == fragment.growthZoneHelpFragment) {
            fragment.growthZoneHelpFragment = new GrowthZoneHelpFragment();
        }
        fragment.switchFragment(fragment.growthZoneHelpFragment, false);
    }

}
