/*
 * Click handler that closes the dialog and asks the fragment's bizManager to cancel the named
 * business for the given id.
 */
package com.ixnovia;

import android.app.Dialog;
import android.view.View;

class DismissAndRetryListener implements View.OnClickListener {
    final BizViewFragment fragment;
    final Dialog dialog;
    final String bizName;
    final Integer bizId;

    DismissAndRetryListener(BizViewFragment f, Dialog d, String bn, Integer bid) {
        fragment = f;
        dialog = d;
        bizName = bn;
        bizId = bid;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        // The last argument works out to 300000 (5 × 60 × 1000).
        fragment.bizManager.cancelBiz(bizName, bizId, 5 * 60 * 1000l);
    }
}
