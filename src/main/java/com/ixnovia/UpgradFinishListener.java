/*
 * Finishes the upgrade activity each time the dialog it is attached to is dismissed, by a button
 * or by cancelling.
 */
package com.ixnovia;

import android.content.DialogInterface;

class UpgradFinishListener implements DialogInterface.OnDismissListener {
    final UpgradActivity activity;

    UpgradFinishListener(UpgradActivity bgactivity){
        activity  = bgactivity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        activity.finish();
    }
}
