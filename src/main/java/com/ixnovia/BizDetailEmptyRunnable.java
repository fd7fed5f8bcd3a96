/*
 * BizDetailLoadThread posts this when no usable detail came back. It puts the no-description
 * placeholder into the content view.
 */
package com.ixnovia;

import android.widget.Button;
import android.widget.TextView;

class BizDetailEmptyRunnable implements Runnable {

    final BizDetailLoadThread loadThread;

    BizDetailEmptyRunnable(BizDetailLoadThread loadThread) {
        this.loadThread = loadThread;
    }

    @Override
    public void run() {
        // Does nothing once bizView is set. Otherwise shows the placeholder and wires
        // unsubscribe only with exitEnabled.
        if (loadThread.fragment.bizView == null) {
            TextView contentTextView = (TextView) loadThread.fragment.rootView.findViewById(R.id.linearLayout_biz_view_content);
            contentTextView.setText("暂无该业务的详细介绍");

            // 退出或者退订按钮
            Button okButton = (Button) loadThread.fragment.rootView.findViewById(R.id.button_biz_exit_btn);
            // Without exitEnabled the button keeps its earlier label and listener. The handler
            // reads fragment.data when clicked, not now.
            if (loadThread.fragment.exitEnabled) {
                okButton.setOnClickListener(new BizDetailEmptyClickListener(this));
            }
        }
    }
}
