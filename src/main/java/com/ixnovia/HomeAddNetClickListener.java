/*
 * Opens the add-network screen. It creates the fragment's NetAddFragment on the first click,
 * reuses it afterwards, and passes it to switchFragment with false.
 */
package com.ixnovia;

import android.view.View;

class HomeAddNetClickListener implements View.OnClickListener {

    final HomeFragment fragment;

    HomeAddNetClickListener(HomeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        if (fragment.netAddFragment == null) {
            fragment.netAddFragment = new NetAddFragment();
        }
        fragment.switchFragment(fragment.netAddFragment, false);
    }
}
