/*
 * Opens the timeline page. TimeLineFragment is created on first use and kept in the growth zone
 * fragment, so repeated clicks show the same instance.
 */
package com.ixnovia;

import android.view.View;

class GrowthZoneTimeLineClickListener implements View.OnClickListener{
    final GrowthZoneFragment fragment;
    GrowthZoneTimeLineClickListener(GrowthZoneFragment fragment){this.fragment=fragment;}

    public void onClick(View paramView) {
        if (null == fragment.timeLineFragment) {
            fragment.timeLineFragment = new TimeLineFragment();
        }
        fragment.switchFragment(fragment.timeLineFragment, false);
    }

}
