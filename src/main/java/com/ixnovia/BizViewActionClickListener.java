/*
 * Refresh button handler. It always calls refreshBizs, and calls loadBizs only when neither
 * exitEnabled nor skipAutoLoad is set.
 */
package com.ixnovia;

import android.view.View;

class BizViewActionClickListener implements View.OnClickListener {

    final BizViewFragment fragment;

    BizViewActionClickListener(BizViewFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        // 刷新
        fragment.refreshBizs();
        if (!fragment.exitEnabled && !fragment.skipAutoLoad) {
            fragment.loadBizs();
        }
    }
}
