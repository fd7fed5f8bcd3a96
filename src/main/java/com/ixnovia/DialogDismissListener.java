/*
 * Click handler that only dismisses the dialog it was built with, leaving the BizViewFragment as
 * it is.
 */
package com.ixnovia;

import android.app.Dialog;
import android.view.View;

class DialogDismissListener implements View.OnClickListener {
    final BizViewFragment fragment;
    final Dialog dialog;

    DialogDismissListener(BizViewFragment f, Dialog d) {
        fragment = f;
        dialog = d;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }

}
