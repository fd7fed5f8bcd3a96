/*
 * Refresh action that asks the growth zone fragment to load its data again through loadData.
 */
package com.ixnovia;

import android.view.View;

class GrowthZoneRefreshClickListener implements View.OnClickListener{
    final GrowthZoneFragment fragment;
    GrowthZoneRefreshClickListener(GrowthZoneFragment fragment){this.fragment=fragment;}

    public void onClick(View view) {
        fragment.loadData();
    }
}
