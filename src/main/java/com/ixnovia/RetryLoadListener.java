/*
 * Retry handler that asks the fragment to open its page again by passing MobileDetailFragment.TAG
 * to openPage.
 */
package com.ixnovia;

import android.view.View;

class RetryLoadListener implements View.OnClickListener {

    RetryLoadListener(final MobileDetailFragment fragment) {
        this.fragment = fragment;
    }

    public void onClick(final View view) {
        this.fragment.openPage(MobileDetailFragment.TAG);
    }

    final MobileDetailFragment fragment;
}
