/*
 * Click handler that opens the page named "CallDaysViewFragment", taken from the class's simple
 * name.
 */
package com.ixnovia;

import android.view.View;

class CallDaysViewTagClickListener implements View.OnClickListener {
    final CallDaysViewFragment fragment;

    CallDaysViewTagClickListener(CallDaysViewFragment f) {
        fragment = f;
    }

    @Override
    public void onClick(View v) {
        fragment.openPage(CallDaysViewFragment.class
                .getSimpleName());
    }

}
