/*
 * Ends the BullActivity whenever the dialog it listens to is dismissed, whether by a button, the
 * back key or code.
 */
package com.ixnovia;

import android.content.DialogInterface;

class BullFinishOnDismissListener implements
        android.content.DialogInterface.OnDismissListener {
    final BullActivity activity;

    BullFinishOnDismissListener(BullActivity a) {
        activity = a;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        activity.finish();
    }
}
