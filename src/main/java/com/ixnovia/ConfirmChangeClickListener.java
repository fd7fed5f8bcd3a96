package com.ixnovia;

import android.app.Dialog;
import android.view.View;

/**
 * Handles the confirm button of the tariff-change dialog: it closes the dialog, then asks the
 * fragment's tariff listener to change to the new tariff unless a change to that name is already
 * pending.
 */
class ConfirmChangeClickListener implements View.OnClickListener {
    final ShowChangeConfirmDialogTask owner;
    final Dialog dialog;

    ConfirmChangeClickListener(ShowChangeConfirmDialogTask owner, Dialog dialog) {
        this.owner = owner;
        this.dialog = dialog;
    }

    public void onClick(View view) {
        //执行套餐更换确认
        dialog.dismiss();
        // The dialog is dismissed first, so it closes even when a pending change means nothing
        // else happens.
        boolean vIsAmbiguous = owner.fragment.tariffListener.isTariffChangePending(owner.newTariffName);
        if (!vIsAmbiguous) {
            owner.fragment.tariffListener.changeTariff(owner.newTariffName, owner.bizId, owner.confirmKeyword, owner.confirmNumber);
        }
    }
}
