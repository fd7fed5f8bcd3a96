/*
 * Runnable that applies a stored net-float flag to its CheckBox. Only true is applied, so false
 * leaves the box in whatever state it already has.
 */
package com.ixnovia;

import android.widget.CheckBox;

class NetFloatCheckSetter implements Runnable {
    final SettingFragment fragment;
    final boolean checked;
    final CheckBox checkBox;

    NetFloatCheckSetter(SettingFragment fragment, boolean checked, CheckBox checkBox) {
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
