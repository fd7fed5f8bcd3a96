/*
 * On click, opens the page identified by the tip-pack fragment's own tag.
 */
package com.ixnovia;

import android.view.View;

class TipPackDetailClickListener implements
        android.view.View.OnClickListener {
    final CallTipPackFragment fragment;

    TipPackDetailClickListener(CallTipPackFragment catippackfragment) {
        fragment = catippackfragment;
    }

    @Override
    public void onClick(View view) {
        fragment.openPage(fragment.tag);
    }
}
