/*
 * Switches to the my-task page, building MyTaskFragment once and caching it in the growth zone
 * fragment for reuse on later clicks.
 */
package com.ixnovia;

import android.view.View;

class GrowthZoneMyTaskClickListener implements View.OnClickListener{
    final GrowthZoneFragment fragment;
    GrowthZoneMyTaskClickListener(GrowthZoneFragment fragment){this.fragment=fragment;}

    public void onClick(View view) {
        if (null == fragment.myTaskFragment) {
            fragment.myTaskFragment = new MyTaskFragment();
        }
        fragment.switchFragment(fragment.myTaskFragment, false);
    }
}
