/*
 * Opens the discover list page by passing the simple class name of DiscoverFragment to openPage.
 */
package com.ixnovia;

import android.view.View;

class DiscoverTabClickListener implements View.OnClickListener {
    final DiscoverFragment fragment;

    DiscoverTabClickListener(DiscoverFragment fragment) {
        this.fragment = fragment;
    }

    public void onClick(View v) {
        fragment.openPage(DiscoverFragment.class.getSimpleName());
    }
}
