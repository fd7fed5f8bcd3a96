/*
 * Closes the upgrade dialog on a tap; finishing the activity is left to a dismiss listener such as
 * UpgradFinishListener.
 */
package com.ixnovia;

import android.app.Dialog;
import android.view.View;

class UpgradDismissClickListener implements View.OnClickListener {
    final UpgradActivity activity;
    final Dialog dialog;

    UpgradDismissClickListener(UpgradActivity bgactivity,Dialog dialogIn) {
        activity  = bgactivity;
        dialog = dialogIn;
    }

    public void onClick(View view) {
        dialog.dismiss();
    }
}
