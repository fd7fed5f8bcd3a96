/*
 * Drops the stored detail response before reloading, so the next DiscoverContentThread run
 * requests it again instead of reparsing the old text.
 */
package com.ixnovia;

import android.view.View;

class DiscoverRetryClickListener implements View.OnClickListener {
    final DiscoverViewFragment fragment;

    DiscoverRetryClickListener(DiscoverViewFragment fragment) {
        this.fragment = fragment;
    }

    public void onClick(View view) {
        fragment.contentJson = null;
        fragment.loadContent();
    }
}
