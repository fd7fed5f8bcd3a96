/*
 * Agree button of the guide's agreement dialog. It commits agreement=true through the page
 * listener's editor, which GuidePageChangeListener checks before offering the dialog, then
 * dismisses the dialog.
 */
package com.ixnovia;

import android.app.Dialog;
import android.view.View;

class GuideAgreeClickListener implements View.OnClickListener {

    final GuidePageChangeListener pageListener;
    final Dialog dialog;

    GuideAgreeClickListener(GuidePageChangeListener pageListener, Dialog dialog) {
        this.pageListener = pageListener;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        pageListener.editor.putBoolean("agreement", true);
        pageListener.editor.commit();
        dialog.dismiss();
    }
}
