/*
 * On click, asks the call fragment to open the page keyed by CallFragment's simple class name.
 */
package com.ixnovia;

import android.view.View;

class CallFragmentOpenListener implements android.view.View.OnClickListener {
    final CallFragment fragment;

    CallFragmentOpenListener(CallFragment caFragment) {
        fragment = caFragment;
    }

    @Override
    public void onClick(View view) {
        fragment.openPage(CallFragment.class.getSimpleName());
    }
}
