/*
 * Cancel button handler for the case where no detail was found. It treats fragment.data as the
 * item name and, unless a cancel for that name is pending, shows the cancel dialog with request
 * code -21.
 */
package com.ixnovia;

import android.view.View;

class BizDetailEmptyClickListener implements View.OnClickListener {

    final BizDetailEmptyRunnable emptyRunnable;

    BizDetailEmptyClickListener(BizDetailEmptyRunnable emptyRunnable) {
        this.emptyRunnable = emptyRunnable;
    }

    @Override
    public void onClick(View view) {
        // 退订按钮
        if (!emptyRunnable.loadThread.fragment.bizManager.isCancelPending((String)emptyRunnable.loadThread.fragment.data)) {
            String message = "是否退订业务：" + (String)emptyRunnable.loadThread.fragment.data;
            emptyRunnable.loadThread.fragment.showCancelDialog("确认退订", message, true, (String)emptyRunnable.loadThread.fragment.data, -21);
        }
    }
}
