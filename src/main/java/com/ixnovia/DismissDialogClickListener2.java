/*
 * Click listener that only dismisses the dialog it was given. The stored fragment is not used by
 * the click.
 */
package com.ixnovia;

import android.app.Dialog;
import android.view.View;

class DismissDialogClickListener2 implements View.OnClickListener {
    final IntegralDetailFragment fragment;
    final Dialog dialog;

    DismissDialogClickListener2(IntegralDetailFragment _fragment, Dialog _dialog) {
        this.fragment = _fragment;
        this.dialog = _dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
