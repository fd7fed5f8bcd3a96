/*
 * Close-label handler for the tariff dialog that only dismisses it and never sends a change, so it
 * is the only way out of a non-cancelable change dialog besides confirming.
 */
package com.ixnovia;

import android.app.Dialog;
import android.view.View;

class CloseDialogClickListener2 implements View.OnClickListener {
    final ChangeTariffDialog parent;
    final Dialog dialog;

    CloseDialogClickListener2(ChangeTariffDialog changeTariffDialog, Dialog dialog) {
        this.parent = changeTariffDialog;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        this.dialog.dismiss();
    }
}
