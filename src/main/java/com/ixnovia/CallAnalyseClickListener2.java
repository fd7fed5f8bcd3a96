/*
 * Opens the call-analysis page on click. The CallAnalyseFragment is created on the first click and
 * stored on the owning fragment, so later clicks reuse that instance.
 */
package com.ixnovia;

import android.view.View;

class CallAnalyseClickListener2 implements
        android.view.View.OnClickListener {
    final CallFragment fragment;

    CallAnalyseClickListener2(CallFragment caFragment) {
        fragment = caFragment;
    }

    @Override
    public void onClick(View view) {
        if (fragment.analyseFragment == null)
            fragment.analyseFragment = new CallAnalyseFragment();
        fragment.switchFragment(fragment.analyseFragment, false);
    }
}
