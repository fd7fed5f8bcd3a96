/*
 * Shows the mobile record page. MobileRecordFragment is created on the first click and stored in
 * the parent fragment, so each later click switches to that instance.
 */
package com.ixnovia;

import android.view.View;

class GrowthZoneMobileRecordClickListener implements View.OnClickListener{
    final GrowthZoneFragment fragment;
    GrowthZoneMobileRecordClickListener(GrowthZoneFragment fragment){this.fragment=fragment;}

    public void onClick(View paramView) {
        if (null == fragment.mobileRecordFragment) {
            fragment.mobileRecordFragment = new MobileRecordFragment();
        }
        fragment.switchFragment(fragment.mobileRecordFragment, false);
    }
}
