/*
 * Click handler that closes the dialog it was constructed with; the parent reference is stored,
 * but onClick reads only the dialog.
 */
package com.ixnovia;

import android.app.Dialog;
import android.view.View;

/**
 * Dismisses the dialog when cancel is clicked.
 */
class DialogDismissListener2 implements View.OnClickListener {
    final NoNetworkDialogRunnable parent;
    final Dialog dialog;

    DialogDismissListener2(NoNetworkDialogRunnable parent, Dialog dialog) {
        this.parent = parent;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
