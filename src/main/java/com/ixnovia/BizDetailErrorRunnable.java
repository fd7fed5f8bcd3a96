/*
 * BizDetailLoadThread posts this when parsing the detail JSON throws. It shows the no-description
 * placeholder and, only with exitEnabled, attaches the cancel handler. Unlike
 * BizDetailEmptyRunnable, it does not check bizView first.
 */
package com.ixnovia;

import android.widget.Button;
import android.widget.TextView;

class BizDetailErrorRunnable implements Runnable {

    final BizDetailLoadThread loadThread;

    BizDetailErrorRunnable(BizDetailLoadThread loadThread) {
        this.loadThread = loadThread;
    }

    @Override
    public void run() {
        TextView contentTextView = (TextView) loadThread.fragment.rootView.findViewById(R.id.linearLayout_biz_view_content);
        contentTextView.setText("暂无该业务的详细介绍");
        // 退出或者退订
        Button okButton = (Button) loadThread.fragment.rootView.findViewById(R.id.button_biz_exit_btn);
        if (loadThread.fragment.exitEnabled) {
            okButton.setOnClickListener(new BizDetailErrorClickListener(this));
        }
    }
}
