/*
 * Forces a full reload of the growth-zone help. Clearing helpTitle forces a new fetch, and
 * clearing helpContainer forces the list views to be rebuilt, before loadHelpList is called.
 */
package com.ixnovia;

import android.view.View;

class GrowthZoneResetClickListener implements View.OnClickListener {

    final GrowthZoneHelpFragment fragment;

    GrowthZoneResetClickListener(GrowthZoneHelpFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        // 重置数据
        fragment.helpTitle = null;
        fragment.helpContainer = null;

        // 重新取帮助数据
        fragment.loadHelpList();
    }

}
