/*
 * Checkbox listener that stores the SMS-warning switch under setting_sms_warning after the base
 * handling. The day and month click listeners read this key before opening their dialogs.
 */
package com.ixnovia;

import android.content.SharedPreferences;
import android.widget.CompoundButton;

import com.ixrara.ixnovia.comm.ToggleTextListener;

class SmsWarningCheckListener extends ToggleTextListener {
    final SettingFragment fragment;
    final SharedPreferences.Editor editor;

    SmsWarningCheckListener(SettingFragment fragment, String onText, String offText, SharedPreferences.Editor editor) {
        super(onText, offText);
        this.fragment = fragment;
        this.editor = editor;
    }

    public void onCheckedChanged(CompoundButton cb, boolean checked) {
        super.onCheckedChanged(cb, checked);
        this.editor.putBoolean("setting_sms_warning", checked);
        this.editor.commit();
    }
}
