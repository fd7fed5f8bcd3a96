/*
 * On a retry tap, asks the tag fragment to open the page registered under its TAG.
 */
package com.ixnovia;

import android.view.View;

class UserTagRetryClickListener implements View.OnClickListener {
    final UserTagShowFragment fragment;

    UserTagRetryClickListener(UserTagShowFragment fragIn) {
        fragment = fragIn;
    }

    @Override
    public void onClick(View view) {
        fragment.openPage(UserTagShowFragment.TAG);
    }
}
