/*
 * Click handler that passes the growth-zone fragment's own className to its openPage method.
 */
package com.ixnovia;

import android.view.View;

class GrowthZoneRetryClickListener implements View.OnClickListener {

    final GrowthZoneHelpFragment fragment;

    GrowthZoneRetryClickListener(GrowthZoneHelpFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.openPage(fragment.className);
    }
}
