/*
 * Click handler that opens the page named "CallDaysFragment", the simple name of that class.
 */
package com.ixnovia;

import android.view.View;

class CallDaysTagClickListener implements View.OnClickListener {
    final CallDaysFragment fragment;

    CallDaysTagClickListener(CallDaysFragment f) {
        fragment = f;
    }

    @Override
    public void onClick(View v) {
        fragment.openPage(CallDaysFragment.class
                .getSimpleName());
    }

}
