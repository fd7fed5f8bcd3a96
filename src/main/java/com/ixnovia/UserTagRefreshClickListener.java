/*
 * Passes a refresh tap on to the tag fragment's loadTags.
 */
package com.ixnovia;

import android.view.View;

class UserTagRefreshClickListener implements View.OnClickListener {
    final UserTagShowFragment fragment;

    UserTagRefreshClickListener(UserTagShowFragment fragIn) {
        fragment = fragIn;
    }

    @Override
    public void onClick(View view) {
        fragment.loadTags();
    }
}
