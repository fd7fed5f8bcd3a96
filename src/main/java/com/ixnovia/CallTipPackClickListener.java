package com.ixnovia;

import android.view.View;

class CallTipPackClickListener implements android.view.View.OnClickListener {
    final CallFragment fragment;

    CallTipPackClickListener(CallFragment caFragment) {
        fragment = caFragment;
    }

    @Override
    public void onClick(View view) {
        if (fragment.tipPackFragment == null)
            fragment.tipPackFragment = new CallTipPackFragment();
        // Passes the cached packagesJson on every click, and it may still be null.
        fragment.tipPackFragment.setPackagesJson(fragment.packagesJson);
        fragment.switchFragment(fragment.tipPackFragment, false);
    }
}
