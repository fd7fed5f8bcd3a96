/*
 * Dialog confirm handler that saves the parsed daily SMS limit under setting_sms_warning_day and
 * shows the input on dayView with the suffix 条. Unlike the net version, it does not notify the
 * service.
 */
package com.ixnovia;

import android.content.DialogInterface;
import android.widget.EditText;

import com.ixrara.util.DownloadUtils;

class SmsWarningDayConfirmListener implements DialogInterface.OnClickListener {
    final SmsWarningDayClickListener parent;
    final EditText input;

    SmsWarningDayConfirmListener(SmsWarningDayClickListener parent, EditText input) {
        this.parent = parent;
        this.input = input;
    }

    public void onClick(DialogInterface dialogInterface, int i) {
        this.parent.editor.putInt("setting_sms_warning_day", DownloadUtils.toInt(this.input.getText().toString()));
        this.parent.editor.commit();
        // The label uses the raw input text, not the parsed int, so the shown and stored values
        // can differ.
        this.parent.dayView.setText(this.input.getText() + "条");
    }
}
