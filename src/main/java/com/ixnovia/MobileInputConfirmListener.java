/*
 * Confirm button for a typed mobile number. A number that passes isValidMobile closes the dialog,
 * is stored on the item, and is used to order it before the activity finishes. Other input only
 * shows an error alert, leaving the dialog open for another try.
 */
package com.ixnovia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.ixrara.ixnovia.model.ContactInfo;

class MobileInputConfirmListener implements View.OnClickListener {

    final BizViewActivity activity;
    final EditText input;
    final Dialog dialog;
    final  ContactInfo biz;

    MobileInputConfirmListener(BizViewActivity activity, EditText text, Dialog dialog, ContactInfo biz) {
        this.activity = activity;
        this.input = text;
        this.dialog = dialog;
        this.biz = biz;
    }

    @Override
    public void onClick(View view) {
        // 手工输入
        String number = input.getText().toString();
        if (activity.bizManager.isValidMobile(number)) {
            dialog.dismiss();
            biz.setPhone(number);
            // openBiz gets the same 5 * 60 * 1000 value as the delayed open button.
            activity.bizManager.openBiz(biz, number, 5 * 60 * 1000); // 5分钟
            activity.finish();
        }else{
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            AlertDialog alertDialog = builder.setTitle("错误!")
                    .setMessage("您输入的手机号码有误!")
                    .setPositiveButton("确定", null)
                    .show();
        }
    }
}
