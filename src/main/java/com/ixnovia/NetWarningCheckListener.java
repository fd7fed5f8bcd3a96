/*
 * Checkbox listener that stores the net-warning switch under setting_net_warning after the base
 * handling. The day and month click listeners read this key to decide whether their dialogs open.
 */
package com.ixnovia;

import android.content.SharedPreferences;
import android.widget.CompoundButton;

import com.ixrara.ixnovia.comm.ToggleTextListener;

class NetWarningCheckListener extends ToggleTextListener {
    final SettingFragment fragment;
    final SharedPreferences.Editor editor;

    NetWarningCheckListener(SettingFragment fragment, String onText, String offText, SharedPreferences.Editor editor) {
        super(onText, offText);
        this.fragment = fragment;
        this.editor = editor;
    }

    public void onCheckedChanged(CompoundButton cb, boolean checked) {
        super.onCheckedChanged(cb, checked);
        this.editor.putBoolean("setting_net_warning", checked);
        this.editor.commit();
    }
}
