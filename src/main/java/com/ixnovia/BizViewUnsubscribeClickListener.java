/*
 * Cancel handler for the fragment's own item. It uses fragment.data as the name and the fragment's
 * requestCode as read at click time, and does nothing while a cancel is pending.
 */
package com.ixnovia;

import android.view.View;

class BizViewUnsubscribeClickListener implements View.OnClickListener {

    final BizViewFragment fragment;

    BizViewUnsubscribeClickListener(BizViewFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        if (!fragment.bizManager.isCancelPending((String)fragment.data)) {
            String message = "是否退订业务：" + (String)fragment.data;
            fragment.showCancelDialog("确认退订", message, true, (String)fragment.data, fragment.requestCode);
        }
    }
}
