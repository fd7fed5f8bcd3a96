/*
 * Works like MobileInputConfirmListener, except that a valid number is also saved in preferences.
 * The key is setting_user_mobile_ followed by userKey. Invalid input only shows an error alert.
 */
package com.ixnovia;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;

import com.ixrara.ixnovia.model.ContactInfo;

class MobileSaveConfirmListener implements View.OnClickListener {

    final BizViewActivity activity;
    final EditText input;
    final SharedPreferences preferences;
    final String userKey;
    final ContactInfo biz;

    MobileSaveConfirmListener(BizViewActivity activity, EditText text, SharedPreferences preferences, String userKey, ContactInfo biz) {
        this.activity = activity;
        this.input = text;
        this.preferences = preferences;
        this.userKey = userKey;
        this.biz = biz;
    }

    @Override
    public void onClick(View view) {
        // 手工输入
        String number = input.getText().toString();
        if (activity.bizManager.isValidMobile(number)) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("setting_user_mobile_" + userKey, number);
            // commit writes synchronously, so the number is stored before the order starts.
            editor.commit();
            biz.setPhone(number);
            activity.bizManager.openBiz(biz, number, 5 * 60 * 1000); // 5分钟
            // No dialog is dismissed on this path; only the activity is finished.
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
