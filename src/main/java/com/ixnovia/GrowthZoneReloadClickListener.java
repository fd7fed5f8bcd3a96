/*
 * Reopens the growth zone page by passing the simple class name of GrowthZoneFragment to openPage.
 */
package com.ixnovia;

import android.view.View;

class GrowthZoneReloadClickListener implements View.OnClickListener{
    final GrowthZoneFragment fragment;
    GrowthZoneReloadClickListener(GrowthZoneFragment fragment){this.fragment=fragment;}

    public void onClick(View view) {
        fragment.openPage(GrowthZoneFragment.class.getSimpleName());
    }
}
