/*
 * Finishes the charge activity whenever the dialog it is attached to fires its dismiss callback.
 */
package com.ixnovia;

import android.content.DialogInterface;

class ChargeDismissListener implements DialogInterface.OnDismissListener {
    final ChargeActivity activity;

    ChargeDismissListener(ChargeActivity chargeActivity) {
        activity = chargeActivity;
    }

    @Override
    public void onDismiss(DialogInterface dialoginterface) {
        activity.finish();
    }
}
