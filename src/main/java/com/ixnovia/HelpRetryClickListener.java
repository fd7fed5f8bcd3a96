/*
 * Click handler that asks the help fragment to open the page keyed by HelpFragment.TAG.
 */
package com.ixnovia;

import android.view.View;

class HelpRetryClickListener implements View.OnClickListener {

    final HelpFragment fragment;

    HelpRetryClickListener(HelpFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.openPage(HelpFragment.TAG);
    }
}
