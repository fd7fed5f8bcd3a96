/*
 * Dialog button that dismisses the dialog, orders the item for the held mobile number with a 5 *
 * 60 * 1000 ms value passed to openBiz, and then finishes the activity.
 */
package com.ixnovia;

import android.app.Dialog;
import android.view.View;

import com.ixrara.ixnovia.model.ContactInfo;

class BizViewDelayClickListener implements View.OnClickListener {

    final BizViewActivity activity;
    final Dialog dialog;
    final  ContactInfo biz;
    final  String mobile;

    BizViewDelayClickListener(BizViewActivity activity, Dialog dialog, ContactInfo biz, String mobile) {
        this.activity = activity;
        this.dialog = dialog;
        this.biz = biz;
        this.mobile = mobile;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
        activity.bizManager.openBiz(biz, mobile, 5 * 60 * 1000); // 5分钟
        activity.finish();
    }
}
