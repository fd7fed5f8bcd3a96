/*
 * Builds and shows a tip dialog on the thread that runs it, reusing the sms_submit_dialog layout.
 * It sets a fixed title, the nonet_tip message and a close label, hides the
 * linearLayout_sms_submit_dialog section, and wires the cancel text to DialogDismissListener2. The
 * activity comes from the MenuItemClickListener that posted it.
 */
package com.ixnovia;

import android.app.Dialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shows a dialog when no network is available.
 */
class NoNetworkDialogRunnable implements Runnable {
    final MenuItemClickListener parent;

    NoNetworkDialogRunnable(MenuItemClickListener parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        View v = View.inflate(parent.activity, R.layout.sms_submit_dialog, null);
        // The inflated view is attached with setContentView, and the lookups below search inside v
        // itself.
        final Dialog dialog = new Dialog(parent.activity, R.style.tip_dialog);
        dialog.setContentView(v);

        TextView textView_sms_submit_dialog_title = (TextView) v.findViewById(R.id.textView_sms_submit_dialog_title);
        textView_sms_submit_dialog_title.setText("温馨提示");
        TextView textView_sms_submit_dialog_content = (TextView) v.findViewById(R.id.textView_sms_submit_dialog_content);
        textView_sms_submit_dialog_content.setText(parent.activity.getResources().getString(R.string.nonet_tip));
        ((LinearLayout) v.findViewById(R.id.linearLayout_sms_submit_dialog)).setVisibility(View.GONE);
        TextView textView_sms_submit_dialog_cancel = (TextView) v.findViewById(R.id.textView_sms_submit_dialog_cancel);
        textView_sms_submit_dialog_cancel.setText(parent.activity.getResources().getString(R.string.close));
        // The listener gets the dialog created in this run, so each run has its own dialog and
        // close handler.
        textView_sms_submit_dialog_cancel.setOnClickListener(new DialogDismissListener2(this, dialog));

        dialog.show();
    }
}
