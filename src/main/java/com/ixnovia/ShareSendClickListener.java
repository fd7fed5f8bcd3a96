/*
 * Send button handler for the share screen. It checks that recipients exist and are valid, then
 * either sends the share SMS at once or, above five recipients, asks first through
 * ShareSendConfirmListener. Both paths run the same send, record, reset and report steps.
 */
package com.ixnovia;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Toast;

import com.ixrara.ixnovia.model.ContactEntry;

class ShareSendClickListener implements View.OnClickListener {
    final ShareFragment fragment;

    ShareSendClickListener(ShareFragment fragment) {
        this.fragment = fragment;
    }

    public void onClick(View view) {
        // The invalid number is looked up first but reported only after the empty checks pass. An
        // empty field therefore shows the empty-contacts error, even when a number is also
        // invalid.
        String invalid = this.fragment.findInvalidNumber();
        if (this.fragment.numberEditText.getText().length() > 0 && (this.fragment.validNumbers.size() > 0 || this.fragment.mobiles.size() > 0)) {
            if (invalid == null) {
                // List toString gives [a, b], and stripping brackets and spaces leaves a,b. The
                // string is built before validNumbers is merged in, so it holds only the mobiles
                // list entries.
                final String mobiles = this.fragment.mobiles.toString().replace("[", "").replace("]", "").replace(" ", "");
                // Exactly five recipients send at once, while six or more show the warning dialog.
                // The negative button on that dialog leaves the lists and field unchanged.
                if (this.fragment.validNumbers.size() + this.fragment.mobiles.size() > 5) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this.fragment.rootView.getContext());
                    builder.setTitle("警告").setMessage("发送的好友超过5个，是否继续发送!").setPositiveButton("发送", new ShareSendConfirmListener(this, mobiles)).setNegativeButton("重选", null).show();
                } else {
                    // validNumbers is merged into mobiles before sendSms, so the SMS goes to both
                    // groups, while the saved record's extra keeps the string built before the
                    // merge.
                    this.fragment.mobiles.addAll(this.fragment.validNumbers);
                    this.fragment.dataManager.sendSms(this.fragment.mobiles, this.fragment.contentEditText.getText().toString().trim());
                    ContactEntry ce = new ContactEntry();
                    ce.setContent(this.fragment.contentEditText.getText().toString().trim());
                    ce.setId(Integer.valueOf(1));
                    ce.setType(Integer.valueOf(-100));
                    ce.setTitle("分享话费优化大师");
                    ce.setExtra(mobiles);
                    this.fragment.getApp().getRecordStore().save(ce);
                    Toast.makeText(this.fragment.rootView.getContext(), "分享短信正在发送!", Toast.LENGTH_SHORT).show();
                    this.fragment.numberEditText.setText("");
                    this.fragment.clearLists();
                    this.fragment.getActivity().onKeyDown(4, null);
                    // The service may be null here, and in that case the share event is not
                    // reported.
                    if (this.fragment.getIxnoViaService() != null) {
                        this.fragment.getIxnoViaService().reportEvent("MainActivity_share");
                    }
                }
            } else {
                new AlertDialog.Builder(this.fragment.rootView.getContext()).setTitle("错误").setMessage("号码:" + invalid + " 不是有效的手机号码!").setPositiveButton("确定", null).show();
            }
        } else {
            (new AlertDialog.Builder(this.fragment.rootView.getContext())).setTitle("错误").setMessage("联系人不能为空！").setPositiveButton("确定", null).show();
        }

    }
}
