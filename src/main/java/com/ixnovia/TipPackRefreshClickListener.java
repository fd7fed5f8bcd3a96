package com.ixnovia;

import android.view.View;

class TipPackRefreshClickListener implements
        android.view.View.OnClickListener {
    final CallTipPackFragment fragment;

    TipPackRefreshClickListener(CallTipPackFragment catippackfragment) {
        fragment = catippackfragment;
    }

    @Override
    public void onClick(View view) {
        // Clearing packagesJson makes the next TipPackLoadTask query again instead of reusing the cached
        // text.
        fragment.packagesJson = null;
        (new TipPackRefreshThread(this)).start();
    }
}
