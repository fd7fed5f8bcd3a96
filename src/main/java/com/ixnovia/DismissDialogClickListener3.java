/*
 * Closes the tariff-change confirmation dialog when its close text is tapped, without starting any
 * change.
 */
package com.ixnovia;

import android.app.Dialog;
import android.view.View;

class DismissDialogClickListener3 implements View.OnClickListener {
    final ShowChangeConfirmDialogTask owner;
    final Dialog dialog;

    DismissDialogClickListener3(ShowChangeConfirmDialogTask owner, Dialog dialog) {
        this.owner = owner;
        this.dialog = dialog;
    }

    public void onClick(View view) {
        dialog.dismiss();
    }
}
