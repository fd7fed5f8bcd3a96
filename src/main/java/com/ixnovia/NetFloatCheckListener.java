/*
 * Checkbox listener for the net-float setting. After the base ToggleTextListener handling, it
 * saves the new state under setting_net_float with a synchronous commit and passes the same flag
 * to the service.
 */
package com.ixnovia;

import android.content.SharedPreferences;
import android.widget.CompoundButton;

import com.ixrara.ixnovia.comm.ToggleTextListener;

class NetFloatCheckListener extends ToggleTextListener {
    final SettingFragment fragment;
    final SharedPreferences.Editor editor;

    NetFloatCheckListener(SettingFragment fragment, String onText, String offText, SharedPreferences.Editor editor) {
        super(onText, offText);
        this.fragment = fragment;
        this.editor = editor;
    }

    public void onCheckedChanged(CompoundButton cb, boolean checked) {
        super.onCheckedChanged(cb, checked);
        this.editor.putBoolean("setting_net_float", checked);
        this.editor.commit();
        // The service is called after commit, so the stored value is already written when the
        // service acts on it.
        this.fragment.getIxnoViaService().setNetFloatEnabled(checked);
    }
}
