/*
 * Posted when offline with nothing cached. Both branches show the no-description placeholder. With
 * exitEnabled the button gets the call-display cancel handler. Otherwise it is only relabelled,
 * with no listener set here.
 */
package com.ixnovia;

import android.widget.Button;
import android.widget.TextView;

class BizDetailSubscribeRunnable implements Runnable {

    final BizDetailLoadThread loadThread;

    BizDetailSubscribeRunnable(BizDetailLoadThread loadThread) {
        this.loadThread = loadThread;
    }

    @Override
    public void run() {
        // BizDetailLoadThread posts BizDetailEmptyRunnable right after this. That runnable sets
        // the same placeholder again when bizView is null.
        if (loadThread.fragment.exitEnabled) {
            TextView contentTextView = (TextView) loadThread.fragment.rootView.findViewById(R.id.linearLayout_biz_view_content);
            contentTextView.setText("暂无该业务的详细介绍");
            Button okButton = (Button) loadThread.fragment.rootView.findViewById(R.id.button_biz_exit_btn);
            if (loadThread.fragment.exitEnabled) {
                okButton.setOnClickListener(new CallDisplayUnsubscribeClickListener(this));
            }
        } else {
            TextView contentTextView = (TextView) loadThread.fragment.rootView.findViewById(R.id.linearLayout_biz_view_content);
            contentTextView.setText("暂无该业务的详细介绍");
            Button okButton = (Button) loadThread.fragment.rootView.findViewById(R.id.button_biz_exit_btn);
            okButton.setText("立即开通");
        }
    }
}
