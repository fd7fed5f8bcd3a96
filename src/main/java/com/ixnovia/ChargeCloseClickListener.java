/*
 * Dismisses the dialog given at construction when its view is clicked. The activity changes only
 * if that dialog has a dismiss listener.
 */
package com.ixnovia;

import android.app.Dialog;
import android.view.View;

class ChargeCloseClickListener implements android.view.View.OnClickListener {
    final ChargeActivity activity;
    final Dialog dialog;

    ChargeCloseClickListener(ChargeActivity chargeActivity, Dialog dialog1) {
        activity = chargeActivity;
        dialog = dialog1;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
    }
}
