/*
 * Dialog confirm handler that parses the entered month limit, saves it, shows the raw input text
 * with an M suffix on monthView and passes the limit in bytes to the service.
 */
package com.ixnovia;

import android.content.DialogInterface;
import android.widget.EditText;

import com.ixrara.util.DownloadUtils;

class NetWarningMonthConfirmListener implements DialogInterface.OnClickListener {
    final NetWarningMonthClickListener parent;
    final EditText input;

    NetWarningMonthConfirmListener(NetWarningMonthClickListener parent, EditText input) {
        this.parent = parent;
        this.input = input;
    }

    public void onClick(DialogInterface dialogInterface, int i) {
        int month = DownloadUtils.toInt(this.input.getText().toString());
        this.parent.editor.putInt("setting_net_warning_month", month);
        this.parent.editor.commit();
        this.parent.monthView.setText(this.input.getText() + "M");
        // The value is read as megabytes and multiplied by 1024 twice. Casting to long first keeps
        // 3000 from overflowing int, because it becomes 3145728000 bytes.
        this.parent.fragment.getIxnoViaService().setNetMonthWarning((long) month * 1024 * 1024);
    }
}
