/*
 * Handles the activity's open button for selectedBiz. It does nothing while an order with the same
 * title, url and description is pending. Otherwise it shows the confirm dialog: directly when the
 * item's status is 0, and for any other status only if a network is available, else it shows an
 * error alert.
 */
package com.ixnovia;

import android.app.AlertDialog;
import android.view.View;

class BizActivityOpenClickListener implements View.OnClickListener {

    final BizViewActivity activity;

    BizActivityOpenClickListener(BizViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        if (!activity.bizManager.isOrderPending(activity.selectedBiz.getTitle(),
				activity.selectedBiz.getUrl(), activity.selectedBiz.getDescription())) {
			// Priority and total are set to 1 on the shared selectedBiz before branching, so the
			// change stays even when the network check stops the dialog.
			activity.selectedBiz.setPriority(1);
			activity.selectedBiz.setTotal(1);
			if(activity.selectedBiz.getStatus() == 0) {
				activity.showOrderDialog("确认开通", true, activity.selectedBiz);
			} else {
				if (activity.isNetworkAvailable()) {
					activity.showOrderDialog("确认开通", true, activity.selectedBiz);
				}else{
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					AlertDialog alertDialog = builder.setTitle("错误!")
			                .setMessage("检测不到您的可用网络，无法办理业务!")
			                .setPositiveButton("确定", null)
			                .show();
				}
			}
		}

    }
}
