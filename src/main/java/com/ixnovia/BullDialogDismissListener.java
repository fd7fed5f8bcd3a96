/*
 * Click handler that closes its dialog and does nothing else, so the BullActivity stays open
 * unless something else finishes it.
 */
package com.ixnovia;

import android.app.Dialog;
import android.view.View;

class BullDialogDismissListener implements View.OnClickListener {
    final BullActivity activity;
    final Dialog dialog;

    BullDialogDismissListener(BullActivity a, Dialog d) {
        activity = a;
        dialog = d;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
