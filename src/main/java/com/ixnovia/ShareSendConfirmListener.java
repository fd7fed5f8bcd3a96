/*
 * Positive-button handler of the warning shown for more than five recipients. It performs the same
 * send as the direct path in ShareSendClickListener and saves the comma-joined mobile string
 * captured before validNumbers was merged.
 */
package com.ixnovia;

import android.content.DialogInterface;
import android.widget.Toast;

import com.ixrara.ixnovia.model.ContactEntry;

class ShareSendConfirmListener implements DialogInterface.OnClickListener {
    final ShareSendClickListener parent;
    final String message;

    ShareSendConfirmListener(ShareSendClickListener parent, String message) {
        this.parent = parent;
        this.message = message;
    }

    public void onClick(DialogInterface d, int i) {
        // The lists are read when the button is pressed, so the recipients are whatever mobiles
        // and validNumbers hold at that moment.
        this.parent.fragment.mobiles.addAll(this.parent.fragment.validNumbers);
        this.parent.fragment.dataManager.sendSms(this.parent.fragment.mobiles, this.parent.fragment.contentEditText.getText().toString().trim());
        ContactEntry ce = new ContactEntry();
        ce.setContent(this.parent.fragment.contentEditText.getText().toString().trim());
        ce.setId(Integer.valueOf(1));
        ce.setType(Integer.valueOf(-100));
        ce.setTitle("分享话费优化大师");
        ce.setExtra(this.message);
        this.parent.fragment.getApp().getRecordStore().save(ce);
        Toast.makeText(this.parent.fragment.rootView.getContext(), "分享短信正在发送!", Toast.LENGTH_SHORT).show();
        // The number field is cleared before clearLists. Then onKeyDown receives key code 4, and
        // the share event is reported only when a service is present.
        this.parent.fragment.numberEditText.setText("");
        this.parent.fragment.clearLists();
        this.parent.fragment.getActivity().onKeyDown(4, null);
        if (this.parent.fragment.getIxnoViaService() != null) {
            this.parent.fragment.getIxnoViaService().reportEvent("MainActivity_share");
        }

    }
}
