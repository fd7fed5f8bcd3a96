/*
 * Reloads the discover detail page by handing DiscoverViewFragment.TAG to the fragment's openPage
 * method.
 */
package com.ixnovia;

import android.view.View;

class DiscoverReloadClickListener implements View.OnClickListener {
    final DiscoverViewFragment fragment;

    DiscoverReloadClickListener(DiscoverViewFragment fragment) {
        this.fragment = fragment;
    }

    public void onClick(View view) {
        fragment.openPage(DiscoverViewFragment.TAG);
    }
}
