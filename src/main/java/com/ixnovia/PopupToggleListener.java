/*
 * Click handler that closes the activity's push dialog if it is showing; otherwise it repositions
 * the dialog's window and shows it.
 */
package com.ixnovia;

import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

/**
 * Toggles the push dialog, placing it at the bottom left above the given layout.
 */
class PopupToggleListener implements View.OnClickListener {
    final MainActivity activity;
    final LinearLayout layout;

    PopupToggleListener(MainActivity activity, LinearLayout layout) {
        this.activity = activity;
        this.layout = layout;
    }

    @Override
    public void onClick(View v) {
        if (activity.pushDialog.isShowing()) {
            activity.pushDialog.dismiss();
        } else {
            Window w = activity.pushDialog.getWindow();
            // Changes to lp take effect through setAttributes, which is called before show so the
            // dialog opens at the new position.
            WindowManager.LayoutParams lp = w.getAttributes();
            lp.gravity = 83;
            lp.x = 0;
            // The vertical offset is the layout's height read at click time; a layout that has not
            // been measured yet gives 0.
            lp.y = layout.getHeight();
            w.setAttributes(lp);
            activity.pushDialog.show();
        }
    }
}
