/*
 * On click it dismisses its dialog and does nothing else, the same behaviour as
 * CloseDialogClickListener.
 */
package com.ixnovia;

import android.app.Dialog;
import android.view.View;

class DismissDialogClickListener implements View.OnClickListener {

    final BizViewActivity activity;
    final Dialog dialog;

    DismissDialogClickListener(BizViewActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
    }
}
