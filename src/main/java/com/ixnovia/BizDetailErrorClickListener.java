/*
 * Cancel button handler used after the detail JSON failed to parse. It uses fragment.data as the
 * name and -21 as the request code, and does nothing while a cancel for that name is pending.
 */
package com.ixnovia;

import android.view.View;

class BizDetailErrorClickListener implements View.OnClickListener {

    final BizDetailErrorRunnable errorRunnable;

    BizDetailErrorClickListener(BizDetailErrorRunnable errorRunnable) {
        this.errorRunnable = errorRunnable;
    }

    @Override
    public void onClick(View view) {
        // 退订按钮
        if (!errorRunnable.loadThread.fragment.bizManager.isCancelPending((String)errorRunnable.loadThread.fragment.data)) {
            String message = "是否退订业务：" + (String)errorRunnable.loadThread.fragment.data;
            errorRunnable.loadThread.fragment.showCancelDialog("确认退订", message, true, (String)errorRunnable.loadThread.fragment.data, -21);
        }
    }
}
