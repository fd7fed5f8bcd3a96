/*
 * Button handler that only dismisses the dialog it was built with. The activity stays open.
 */
package com.ixnovia;

import android.app.Dialog;
import android.view.View;

class CloseDialogClickListener implements View.OnClickListener {

    final BizViewActivity activity;
    final Dialog dialog;

    CloseDialogClickListener(BizViewActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();// 关闭dialog
    }
}
