/*
 * Handles the exit button: unless an order is already pending, it shows the 确认开通 dialog for the
 * fragment's selected biz, checking for a network first when its status is not 0.
 */
package com.ixnovia;

import android.app.AlertDialog;
import android.view.View;

class ExitButtonClickListener implements View.OnClickListener {
    final ExitButtonBinder parent;

    ExitButtonClickListener(ExitButtonBinder p) {
        parent = p;
    }

    @Override
    public void onClick(View arg0) {
        // No action while an opening is pending for this title, URL and description; reads the
        // fragment's current biz, not the binder's.
        if (!parent.fragment.bizManager.isOrderPending(parent.fragment.selectedBiz
                .getTitle(), parent.fragment.selectedBiz.getUrl(),
                parent.fragment.selectedBiz.getDescription())) {
            // Status 0 skips the network check; any other status needs a network, or an error
            // alert is shown in place of the dialog.
            if (parent.fragment.selectedBiz.getStatus() == 0) {
                parent.fragment.showSubscribeDialog("确认开通", true, parent.fragment.selectedBiz);
            } else {
                if (parent.fragment.isNetworkAvailable()) {
                    parent.fragment.showSubscribeDialog("确认开通", true, parent.fragment.selectedBiz);
                } else {
                    new AlertDialog.Builder(parent.fragment.rootView.getContext()).setTitle("错误!")
                            .setMessage("检测不到您的可用网络，无法办理业务!")
                            .setPositiveButton("确定", null).show();
                }
            }
        }
    }
}
