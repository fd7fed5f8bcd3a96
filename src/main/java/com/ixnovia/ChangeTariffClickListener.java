/*
 * Confirm-button handler of the tariff change dialog: it closes the dialog, then asks smsStats to
 * send the tariff change with the dialog's stored values.
 */
package com.ixnovia;

import android.app.Dialog;
import android.view.View;

class ChangeTariffClickListener implements View.OnClickListener {
    final ChangeTariffDialog parent;
    final Dialog dialog;

    ChangeTariffClickListener(ChangeTariffDialog changeTariffDialog, Dialog dialog) {
        this.parent = changeTariffDialog;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        this.dialog.dismiss();
        // If a change for the same tariff name is already pending, the tap only closes the dialog
        // and nothing is sent again.
        if (!this.parent.fragment.smsStats.isTariffChangePending(this.parent.ttariffName)) {
            this.parent.fragment.smsStats.changeTariff(this.parent.ttariffName, this.parent.ttariffId, this.parent.tsender, this.parent.tsmsCommand);
        }
    }
}
