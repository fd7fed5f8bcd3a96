/*
 * Order button handler that BizDetailBindRunnable installs when exitEnabled is off. Nothing
 * happens while an order with the same name, instruction and number is pending. Otherwise the
 * fragment's subscribe dialog opens: at once for status 0, and for other statuses only with a
 * network. Without a network an error alert is shown instead.
 */
package com.ixnovia;

import android.app.AlertDialog;
import android.view.View;

import com.ixrara.ixnovia.model.ContactInfo;

class BizDetailConfirmOpenClickListener implements View.OnClickListener {

    final BizDetailBindRunnable detailRunnable;
    final String name;
    final String instruction;
    final String number;
    final ContactInfo biz;

    BizDetailConfirmOpenClickListener(BizDetailBindRunnable detailRunnable, String name, String instruction, String number, ContactInfo biz) {
        this.detailRunnable = detailRunnable;
        this.name = name;
        this.instruction = instruction;
        this.number = number;
        this.biz = biz;
    }

    @Override
    public void onClick(View view) {
        if (!detailRunnable.loadThread.fragment.bizManager.isOrderPending(name, instruction, number)) {
            if(biz.getStatus() == 0) {
                detailRunnable.loadThread.fragment.showSubscribeDialog("确认开通", true, biz);
            } else {
                if (detailRunnable.loadThread.fragment.isNetworkAvailable()) {
                    detailRunnable.loadThread.fragment.showSubscribeDialog("确认开通", true, biz);
                }else{
                    // The alert's Context comes from the fragment's root view, since this listener
                    // holds no activity.
                    AlertDialog.Builder builder = new AlertDialog.Builder(detailRunnable.loadThread.fragment.rootView.getContext());
                    AlertDialog alertDialog = builder.setTitle("错误!")
                            .setMessage("检测不到您的可用网络，无法办理业务!")
                            .setPositiveButton("确定", null)
                            .show();
                }
            }
        }
    }
}
