/*
 * Click listener that asks the fragment to open the page keyed by BizFragment's simple class name.
 */
package com.ixnovia;

import android.view.View;

class OpenBizClickListener implements View.OnClickListener {
    final BizFragment fragment;

    OpenBizClickListener(BizFragment fragment) {
        this.fragment = fragment;
    }

    public void onClick(View view) {
        this.fragment.openPage(BizFragment.class.getSimpleName());
    }
}
