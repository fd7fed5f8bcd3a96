/*
 * Dialog confirm handler that parses the entered day limit, saves it, shows it on dayView and
 * passes the limit in bytes to the service.
 */
package com.ixnovia;

import android.content.DialogInterface;
import android.widget.EditText;

import com.ixrara.util.DownloadUtils;

class NetWarningDayConfirmListener implements DialogInterface.OnClickListener {
    final NetWarningDayClickListener parent;
    final EditText input;

    NetWarningDayConfirmListener(NetWarningDayClickListener parent, EditText input) {
        this.parent = parent;
        this.input = input;
    }

    public void onClick(DialogInterface dialogInterface, int i) {
        // The label shows the raw input text, not the parsed int, so input 007 is stored as 7 but
        // displayed as 007M. The long cast keeps 3000 from overflowing: 3000 * 1048576 is
        // 3145728000, which is above Integer.MAX_VALUE.
        int day = DownloadUtils.toInt(this.input.getText().toString());
        this.parent.editor.putInt("setting_net_warning_day", day);
        this.parent.editor.commit();
        this.parent.dayView.setText(this.input.getText() + "M");
        // megabytes to bytes
        this.parent.fragment.getIxnoViaService().setNetDayWarning((long) day * 1024 * 1024);
    }
}
