/*
 * Disagree button of the guide's agreement dialog. It commits verCode=-1 through the page
 * listener's editor, dismisses the dialog and finishes the guide activity.
 */
package com.ixnovia;

import android.app.Dialog;
import android.view.View;

class GuideDisagreeClickListener implements View.OnClickListener {

    final GuidePageChangeListener pageListener;
    final Dialog dialog;

    GuideDisagreeClickListener(GuidePageChangeListener pageListener, Dialog dialog) {
        this.pageListener = pageListener;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        pageListener.editor.putInt("verCode", -1);
        pageListener.editor.commit();
        dialog.dismiss();
        pageListener.activity.finish();
    }

}
