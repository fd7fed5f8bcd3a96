/*
 * Retry handler that asks the fragment to open the page under BizViewFragment.TAG again.
 */
package com.ixnovia;

import android.view.View;

class BizViewRetryClickListener implements View.OnClickListener {

    final BizViewFragment fragment;

    BizViewRetryClickListener(BizViewFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.openPage(BizViewFragment.TAG);
    }
}
