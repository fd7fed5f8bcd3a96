/*
 * Cancel button handler for a subscribed item whose detail loaded. Unless a cancel for the name is
 * pending, it shows the cancel dialog with the item's id as the request code.
 */
package com.ixnovia;

import android.view.View;

import com.ixrara.ixnovia.model.ContactInfo;

class BizDetailOpenClickListener implements View.OnClickListener {

    final BizDetailBindRunnable detailRunnable;
    final String name;
    final ContactInfo biz;
    final int requestCode;

    BizDetailOpenClickListener(BizDetailBindRunnable detailRunnable, String name, ContactInfo biz, int requestCode) {
        this.detailRunnable = detailRunnable;
        this.name = name;
        this.biz = biz;
        this.requestCode = requestCode;
    }

    @Override
    public void onClick(View view) {
        if (!detailRunnable.loadThread.fragment.bizManager.isCancelPending(name)) {
            String message = "是否退订业务：" + name;
            // A non-empty remark, filled from exitWarning in the detail JSON, replaces the default
            // prompt.
            if (biz.getRemark() != null && biz.getRemark().length() > 0) {
                // 使用业务自带的退订提示
                message = biz.getRemark();
            }
            detailRunnable.loadThread.fragment.showCancelDialog("确认退订", message, true, name, requestCode);
        }
    }
}
