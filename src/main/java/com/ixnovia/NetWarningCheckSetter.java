/*
 * Runnable that applies a stored net-warning flag to its CheckBox. Only true is applied, so false
 * leaves the box in its current state.
 */
package com.ixnovia;

import android.widget.CheckBox;

class NetWarningCheckSetter implements Runnable {
    final SettingFragment fragment;
    final boolean checked;
    final CheckBox checkBox;

    NetWarningCheckSetter(SettingFragment fragment, boolean checked, CheckBox checkBox) {
        this.fragment = fragment;
        this.checked = checked;
        this.checkBox = checkBox;
    }

    public void run() {
        if (this.checked) {
            this.checkBox.setChecked(this.checked);
        }

    }
}
